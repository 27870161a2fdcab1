/*
 * A two-method service that the example serves over rpc to the tests.
 */
package org.v2u.doge.example;

public interface Calculator {
  int add(int a, int b);
  
  int divide(int a, int b);
}
