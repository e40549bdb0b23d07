// Stand-in for the host platform's AfterBuildQueryParemeterEventArgs (not its code). The host takes
// the source rows from its caller, so the fields asked for are not kept.
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {

    public void addSrcField(String field) {
    }
}
