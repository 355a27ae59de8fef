/*
 * Demo program that prints a success line and returns with status 0.
 */
package demo;

public class PassTest {
	public static void main(String[] args) {
		System.out.println("PassTest: all good");
	}
}
