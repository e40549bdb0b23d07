// Stand-in for the host platform's BFRow (not its code): one tracked link to a target bill.
package kd.bos.entity.botp.runtime;

public class BFRow {
}
