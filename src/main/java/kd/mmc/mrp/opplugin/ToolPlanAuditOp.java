/*
 * After an audit commits, copies entry rows from each audited bill onto the bills it was drawn
 * from. Rows with a nonzero srcbillentryid are removed from the in-memory entries, and the audited
 * bills themselves are not saved here. The botp_billtracker table then maps each
 * msplan_toolneedplan source bill to the audited bills drawn from it. Each kept row is appended to
 * its source bill as a new entry with copied synFields, a fresh id and the next seq. A batch SQL
 * update links the audited rows to those entries, and then the changed source bills are saved.
 */
package kd.mmc.mrp.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ToolPlanAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Shared ORM, used only to create new source entries and generate their long ids.
     */
    private ORM orm = ORM.create();

    /**
     * These entry fields are both requested in onPreparePropertys and copied onto each new source
     * entry, so a key added here is loaded and copied.
     */
    private static final String[] synFields = {"start","end","cardno","resource","tooltype","checkgbill",
            "suppyidtype","uselevel","suppy","qty","unit","usetime","stime","ftime","toolsub","resourcetd","shortqty","result"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.*");
        e.getFieldKeys().add("entryentity.sourcebillnumber");
        e.getFieldKeys().add("entryentity.srcbillentryid");
        e.getFieldKeys().add("entryentity.srcbillid");
        for(String field :synFields){
            StringBuilder entryField = new StringBuilder("entryentity.");
            entryField.append(field);
            e.getFieldKeys().add(entryField.toString());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operate =  e.getOperationKey();
        // Only the "audit" key does any work; for any other key the method does nothing.
        if("audit".equals(operate)){
            DynamicObject[] dynamicObjects = e.getDataEntities();
            Set<Long> tidSet = new HashSet<Long>(dynamicObjects.length);
            Map<Long, DynamicObjectCollection> entryMap = new HashMap<Long, DynamicObjectCollection>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = 0L;
                if(dynamicObject.get("id") != null){
                    id = dynamicObject.getLong("id");
                }
                tidSet.add(id);

                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");

                // 删除源单信息关联的行 对应的tlxneedplanentry
                Iterator<DynamicObject> entryIts = dynamicObjectCollection.iterator();
                while(entryIts.hasNext()){
                    DynamicObject entryDynamicObject =  entryIts.next();
                    // Rows with a null or zero srcbillentryid are kept and linked rows are
                    // removed. For example, three rows, one with srcbillentryid 5, leave two.
                    if(entryDynamicObject.get("srcbillentryid") == null || 0L == entryDynamicObject.getLong("srcbillentryid")){
                        continue;
                    }
                    entryIts.remove();
                }
                // A bill left with no rows stays out of entryMap, so it adds no rows to any source
                // bill.
                if(dynamicObjectCollection.isEmpty()){
                    continue;
                }
                entryMap.put(id,dynamicObjectCollection);

            }
            //将行一并处理到源单行
            TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("msplan_toolneedplan");
            Map<Long, Set<Long>> changeMap = new HashMap<>(dynamicObjects.length);
            Set<Long> sourceSet = new HashSet<>(dynamicObjects.length);
            StringBuilder updateChangeEquipSql = new StringBuilder("update t_msplan_tlxneedplanentry set fsrcbillid = ?, fsrcbillentryid= ?, fsourceentryseq = ?, ")
                    .append("fsourcebilltype = ?, fsourcebillnumber = ? where fentryid = ?");
            List<Object[]> paramList = new ArrayList<>(dynamicObjects.length);
            // Each tracker row links a source bill (sbillid) to a target bill (tbillid), and only
            // targets among the audited ids are read.
            DataSet dataSet = QueryServiceHelper.queryDataSet(
                    ToolPlanAuditOp.class.getName(),
                    "botp_billtracker",
                    "stableid, sbillid, tbillid",
                    new QFilter[] {
                            new QFilter("tbillid", "in", tidSet),
                            new QFilter("stableid", "=", tableDefine.getTableId())
                    },
                    null);
            try {
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    Long sbillId = 0L;
                    // A null or zero id is skipped, so it never enters sourceSet or changeMap. Every
                    // audited bill drawn from one source bill is kept under it.
                    if(row.get("sbillid") != null && 0L != row.getLong("sbillid")){
                        sbillId = row.getLong("sbillid");
                        sourceSet.add(sbillId);
                    }
                    Long tbillid = 0L;
                    if(row.get("tbillid") != null && 0L != row.getLong("tbillid")){
                        tbillid = row.getLong("tbillid");
                    }
                    if(sbillId != 0L && tbillid != 0L){
                        changeMap.computeIfAbsent(sbillId, k -> new LinkedHashSet<>()).add(tbillid);
                    }
                }
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // Source bills are loaded in full so that new rows can be appended after their
            // existing entries.
            DynamicObject[] sourceObjects = BusinessDataServiceHelper.load(sourceSet.toArray(), EntityMetadataCache.getDataEntityType("msplan_toolneedplan"));
            Set<DynamicObject> updateObjects = new HashSet<DynamicObject>(sourceObjects.length);
            for(DynamicObject dynamicObject : sourceObjects){
                //查询变更信息的台套信息
                Set<Long> equipIds = changeMap.getOrDefault(dynamicObject.getLong("id"), Collections.emptySet());
                // Source bills with no tracked target, or whose targets kept no new rows, are left
                // unchanged and are not saved.
                List<DynamicObject> changeColl = new ArrayList<>();
                // Rows come in the LinkedHashSet's insertion order of target bills, so rows from
                // the first tracked target come first.
                for(Long equipId : equipIds){
                    if (entryMap.get(equipId) != null){
                        changeColl.addAll(entryMap.get(equipId));
                    }
                }
                if(changeColl.isEmpty()){
                    continue;
                }
                DynamicObjectCollection sourceColl = dynamicObject.getDynamicObjectCollection("entryentity");
                // New entries continue seq from the current row count. For example, a source bill
                // with 4 rows that receives 2 gives them seq 5 and 6.
                int sourceSize = sourceColl.size();
                for(int i=0;i<changeColl.size();i++){
                    DynamicObject changeObj = changeColl.get(i);
                    // The id is generated now because the same value is set on the entry and
                    // written as fsrcbillentryid in the SQL parameters.
                    DynamicObject sourceEntry = newEntryObject(orm,"msplan_toolneedplan.entryentity");
                    Long entryId = newEntryId(orm,"msplan_toolneedplan.entryentity");
                    sourceEntry.setParent(dynamicObject);
                    sourceSize = sourceSize+1;
                    int seq = sourceSize;
                    sourceEntry.set("seq",seq);
                    sourceEntry.set("id",entryId);
                    this.synChangeToolToTool(changeObj, sourceEntry);
                    sourceColl.add(sourceEntry);
                    // The parameters follow the placeholder order: source bill id, new entry id,
                    // seq, a fixed bill type value, source billno, and the audited row's entry id
                    // for the where clause.
                    Object[] param = new Object[6];
                    param[0] = dynamicObject.getLong("id");
                    param[1] = entryId;
                    param[2] = seq;
                    param[3] = "1436969988240966656";
                    param[4] = dynamicObject.getString("billno");
                    param[5] = changeObj.getLong("id");
                    paramList.add(param);
                }
                updateObjects.add(dynamicObject);
            }
            if(paramList.size()>0){
                // The update is skipped when no rows were copied, and the save below is skipped
                // when no source bill changed.
                DB.executeBatch(DBRoute.of("scm"), updateChangeEquipSql.toString(),paramList);
            }
            if(updateObjects.size()>0){
                // Saving stores the appended entries under the same ids the batch update just
                // wrote into the audited rows.
                SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Each synFields value is copied as is. Other fields keep their defaults, apart from seq and
     * id, which the caller sets.
     */
    private void synChangeToolToTool(DynamicObject changeObj,DynamicObject sourceEntry){
        for(String field :synFields){
            sourceEntry.set(field,changeObj.get(field));
        }
    }

    private DynamicObject newEntryObject(ORM orm,String entryName){
        return orm.newDynamicObject(entryName);
    }

    /**
     * The generated id is used both on the new entry and in the SQL update.
     */
    private Long newEntryId(ORM orm,String entryName){
        return orm.genLongId(entryName);
    }
}
