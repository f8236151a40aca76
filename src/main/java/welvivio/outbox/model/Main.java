/*
 * Empty class with no members, fields or entry point declared.
 */
package welvivio.outbox.model;

public class Main {

}
