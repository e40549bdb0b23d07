/*
 * Blocks unsubmit and unaudit on any bill whose isrelease flag is set, adding one error that names
 * the bill's number. Other operations, and an empty or null entity array, pass without checks.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PlanDispatchValidator extends AbstractValidator {
  public void validate(){
    final String operate = this.getOperateKey();
    ExtendedDataEntity[] objs = this.getDataEntities();
    if(objs!=null && objs.length>0){
      if("unsubmit".equals(operate)||"unaudit".equals(operate)){
        for(ExtendedDataEntity obj:objs) {
          this.runTypeValidate(obj);
        }
      }
    }
  }

  private void runTypeValidate(ExtendedDataEntity obj){
    DynamicObject planObject = obj.getDataEntity();
    // Only this flag is read, so a bill that is not released gets no message.
    if(planObject.getBoolean("isrelease")){
      this.addErrorMessage(
        obj,
        String.format(
          ResManager.loadKDString("编码:“%s”的数据已经发布,请先取消发布再操作。", "PlanDispatchValidator_0", "mmc-mrp-opplugin", new Object[0]),
          planObject.getString("number")));
    }
  }
}
