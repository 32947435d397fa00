/*
 * Holds one help entry: a class name, the method text and a full syntax line. Entries sort by the
 * method text, compared case-sensitively, but display as the syntax line. compareTo casts its
 * argument, so comparing with anything other than a MethodHolder throws ClassCastException.
 */
package se.telsatia.map.main.script.gui;

public class MethodHolder implements Comparable{
    public String c;
    public String method;
    public String fullmethod;

    public MethodHolder(String c, String method, String fullmethod) {
        this.c=c;
        this.method=method;
        this.fullmethod=fullmethod;
    }

    @Override
    public int compareTo(Object o) {
        return this.method.compareTo(((MethodHolder)o).method);
    }

    @Override
    public String toString() {
        return this.fullmethod;
    }
    
}
