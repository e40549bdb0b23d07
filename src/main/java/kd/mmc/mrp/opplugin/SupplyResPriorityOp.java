/*
 * Registers two validators, SupplyResPrioritySubmitValidator and then SupplyResPriorityValidator,
 * for every operation this plugin is bound to.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class SupplyResPriorityOp extends AbstractOperationServicePlugIn {
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new SupplyResPrioritySubmitValidator());
    e.addValidator(new SupplyResPriorityValidator());
  }
}
