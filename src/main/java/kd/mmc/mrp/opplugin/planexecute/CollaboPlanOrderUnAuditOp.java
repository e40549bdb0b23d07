/*
 * Registers CollaboPlanOrderUnAuditValidator, so unaudit is refused for collaborative plan orders
 * that already have downstream bills.
 */
package kd.mmc.mrp.opplugin.planexecute;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CollaboPlanOrderUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CollaboPlanOrderUnAuditValidator());
    }
}
