/*
 * Command-line entry point whose main method does nothing.
 */
package se.telsatia.breeze.backend;

public class BreezeConsole {

  public static void main(String[] args) {
  }
}
