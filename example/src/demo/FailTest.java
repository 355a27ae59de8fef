/*
 * Demo program that prints a mismatch line, then exits with status 3.
 */
package demo;

public class FailTest {
	public static void main(String[] args) {
		System.out.println("FailTest: expected 2, got 3");
		System.exit(3);
	}
}
