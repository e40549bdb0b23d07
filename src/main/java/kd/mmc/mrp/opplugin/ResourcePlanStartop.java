/*
 * Runs start and unstart on resource plan bills. It asks for workstatus and billstatus, registers
 * ResourcePlanStartValidator, and inside the transaction sets workstatus to "A" for start or "C"
 * for any other key, saving each bill with its own update call.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourcePlanStartop extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("workstatus");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourcePlanStartValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        List<DynamicObject> successObjs = new ArrayList<>(100);
        // Every entity that reaches this loop is changed and kept, so the replaced list holds the
        // same bills in the same order.
        for(DynamicObject obj :e.getDataEntities()){
            if("start".equalsIgnoreCase(operationKey)){
                obj.set("workstatus","A");
            } else {
                obj.set("workstatus","C");
            }
            SaveServiceHelper.update(new DynamicObject[]{obj});
            successObjs.add(obj);
        }
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }
}
