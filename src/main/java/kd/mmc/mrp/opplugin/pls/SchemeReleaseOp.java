/*
 * Releases, after the operation's transaction, the data mutex on each mrp_pls_scheme record the
 * operation ran on. Each record's primary key is turned into a string and paired with the entity
 * key and the "edit" operation key, and all the release requests go out in one batch call.
 */
package kd.mmc.mrp.opplugin.pls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.mutex.impl.MutexFactory;

/**
 * 运算方案发布操作插件
 */
public class SchemeReleaseOp extends AbstractOperationServicePlugIn {
	private static final String algoKey = "SchemeReleaseOp";
	/**
	 * This is sent as the operationKey of every release request built below.
	 */
	private static final String MUTEX_OPKEY = "edit";

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	    //释放数据互斥
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for(int i=0, dataEntitiesLength = dataEntities.length; i < dataEntitiesLength; i++) {
            DynamicObject dataEntity = dataEntities[i];
            Object pkValue = dataEntity.getPkValue();
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
            // The primary key is sent as a string, whatever its type.
            param.put("dataObjId", String.valueOf(pkValue));
            param.put("entityKey", "mrp_pls_scheme");
            param.put("operationKey", MUTEX_OPKEY);
            params.add(param);
        }
        // One batchRelease call covers all records, so a batch of n records makes one call rather
        // than n.
        MutexFactory.createDataMutex().batchRelease(params);
	}
}
