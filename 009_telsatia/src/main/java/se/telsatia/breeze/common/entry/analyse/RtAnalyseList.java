/*
 * RtAnalyse-typed list; all lookups and unique adding come from BasicAnalyseList.
 */
package se.telsatia.breeze.common.entry.analyse;

public class RtAnalyseList extends BasicAnalyseList<RtAnalyse> { }
