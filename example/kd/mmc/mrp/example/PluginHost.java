// The host's part (not the platform's code): what the platform does when a user runs an operation or
// a conversion, so that the plug-ins can run outside it. main runs one operation on two bills.
package kd.mmc.mrp.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.opplugin.ResourcePlanLockop;

/**
 * Static methods that drive a plug-in through its events in a fixed order; the store behind
 * SaveServiceHelper, DeleteServiceHelper and BusinessDataServiceHelper is shared, so what one call
 * writes is what the next call loads.
 */
public class PluginHost {

    /**
     * The error messages of the bills, and the bills that went through.
     */
    public static class Result {

        /**
         * Keyed by the refused bill, in the order bills were first refused; once a bill is here it
         * is not shown to later validators and is not written.
         */
        public final Map<DynamicObject, List<String>> messages = new LinkedHashMap<>();

        /**
         * Set only after beginOperationTransaction, from that event's arguments, so it holds the
         * bills that passed every validator, as the plug-in left them.
         */
        public DynamicObject[] bills;
    }

    /**
     * Runs the validator on the bills; returns its error messages by the bill each names.
     */
    public static Map<DynamicObject, List<String>> validate(AbstractValidator validator, String operationKey, List<DynamicObject> bills) {
        // The key is set before validate so a validator can judge the same bill differently per
        // operation; ResourcePlanTest shows one that refuses on unsubmit but not on submit.
        validator.setOperateKey(operationKey);
        // Each bill gets a new ExtendedDataEntity wrapper, and the validator sees only these
        // wrappers.
        validator.setDataEntities(bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
        validator.validate();
        return validator.getErrorMessages();
    }

    /**
     * Events run in this order: prepare properties, add validators, each validator, begin
     * transaction, write each bill, after execute. For example, with bills A and B, a first
     * validator that refuses B leaves only A for the second validator and for the write.
     */
    public static Result runOperation(AbstractOperationServicePlugIn plugIn, String operationKey, DynamicObject... bills) {
        Result result = new Result();
        Arrays.stream(bills).forEach(InMemoryStore::giveIds);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        // A copy is needed because Arrays.asList is fixed-size and removeIf on it would throw.
        List<DynamicObject> left = new ArrayList<>(Arrays.asList(bills));
        for (AbstractValidator validator : validators.getValidators()) {
            result.messages.putAll(validate(validator, operationKey, left));
            // Dropping refused bills after each validator means no later validator sees them, so
            // putAll never overwrites an earlier bill's messages.
            left.removeIf(result.messages::containsKey);
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, left.toArray(new DynamicObject[0]));
        plugIn.beginOperationTransaction(begin);
        // Read back from the arguments rather than from left, so any change the plug-in makes to
        // the bill set is what gets written.
        result.bills = begin.getDataEntities();
        for (DynamicObject bill : result.bills) {
            // Only the key "delete" removes bills; every other key, such as lock, unlock, start or
            // audit, saves them.
            if ("delete".equals(operationKey)) {
                DeleteServiceHelper.delete(bill.getDataEntityType().getName(), new QFilter("id", "=", bill.getPkValue()).toArray());
            } else {
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
        }
        // The after-event gets the same bills after they were written.
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, result.bills));
        return result;
    }

    /**
     * Converts each source row into one bill of targetEntity, built by the conversion rule from the
     * row as the plug-in left it.
     */
    public static List<DynamicObject> runConvert(AbstractConvertPlugIn plugIn, String targetEntity, List<DynamicObject> sourceRows,
            Function<DynamicObject, DynamicObject> rule) {
        // The target type is set before any event so the plug-in can read the target's metadata
        // from its first event on.
        plugIn.setTgtMainType(EntityMetadataCache.getDataEntityType(targetEntity));
        plugIn.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        // Every property name of every row becomes one field; a name seen again replaces its
        // entry, so each name appears once.
        sourceRows.forEach(row -> row.getPropertyNames().forEach(name -> fldProperties.put(name, new DynamicProperty(name))));
        // The plug-in may change the rows here, and the rule runs after it, so the rule builds
        // from the changed rows.
        plugIn.afterGetSourceData(new AfterGetSourceDataEventArgs(sourceRows, fldProperties));
        List<DynamicObject> bills = new ArrayList<>();
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (DynamicObject row : sourceRows) {
            // One bill per row, in row order, so bills.get(i) comes from sourceRows.get(i).
            DynamicObject bill = rule.apply(row);
            bills.add(bill);
            targets.add(targetEntity, new ExtendedDataEntity(bill));
        }
        // afterConvert edits the bills in place, and the returned list holds those same objects,
        // so the caller sees the edits.
        plugIn.afterConvert(new AfterConvertEventArgs(targets, fldProperties));
        return bills;
    }

    /**
     * Locks an audited and an unaudited resource plan and prints each bill's outcome.
     */
    public static void main(String[] args) {
        // The user is saved first so it has an id; that id becomes the current user, which the
        // lock writes into closeor, as ResourcePlanLockTest shows.
        DynamicObject user = new DynamicObject("bos_user");
        SaveServiceHelper.save(new DynamicObject[] {user});
        RequestContext.get().setCurrUserId(user.getLong("id"));
        // Billstatus C is audited and A is not; both plans start with workstatus C.
        DynamicObject audited = resourcePlan("RP-001", "C");
        DynamicObject unaudited = resourcePlan("RP-002", "A");
        Result result = runOperation(new ResourcePlanLockop(), "lock", audited, unaudited);
        for (DynamicObject bill : new DynamicObject[] {audited, unaudited}) {
            // A null here means the bill passed every validator and was saved.
            List<String> messages = result.messages.get(bill);
            if (messages != null) {
                System.out.println(bill.getString("billno") + ": " + String.join(" ", messages));
                continue;
            }
            // Reloaded from the store so the output shows what the operation wrote.
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "mrp_resourceplan");
            System.out.println(bill.getString("billno") + ": workstatus " + saved.getString("workstatus") + ", closedate "
                    + saved.getDate("closedate") + ", closeor " + saved.getLong("closeor"));
        }
    }

    /**
     * The plan is saved before the operation so it already has an id and a stored row.
     */
    private static DynamicObject resourcePlan(String billno, String billstatus) {
        DynamicObject plan = new DynamicObject("mrp_resourceplan");
        plan.set("billno", billno);
        plan.set("billstatus", billstatus);
        plan.set("workstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return plan;
    }
}
