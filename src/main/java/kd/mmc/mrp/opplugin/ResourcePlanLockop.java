/*
 * Runs lock and unlock on resource plan bills. It asks for the status and close fields, registers
 * ResourcePlanLockValidator, and inside the operation transaction writes the new state and saves
 * each bill. Lock sets workstatus "B" and records the current time and user in closedate and
 * closeor. Any other key reaches the else branch, which restores "C" and clears both close fields.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourcePlanLockop extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The four fields requested here are the ones the validator reads and the transaction step
        // writes.
        e.getFieldKeys().add("workstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("closedate");
        e.getFieldKeys().add("closeor");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourcePlanLockValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        List<DynamicObject> successObjs = new ArrayList<>(100);
        for(DynamicObject obj :e.getDataEntities()){
            if("lock".equalsIgnoreCase(operationKey)){
                obj.set("workstatus","B");
                obj.set("closedate",new Date());
                obj.set("closeor", RequestContext.get().getCurrUserId());
            } else {
                obj.set("workstatus","C");
                obj.set("closedate",null);
                obj.set("closeor", 0);
            }
            // Each bill is saved by its own update call, and the entity list is then replaced by
            // every bill processed.
            SaveServiceHelper.update(new DynamicObject[]{obj});
            successObjs.add(obj);
        }
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }
}
