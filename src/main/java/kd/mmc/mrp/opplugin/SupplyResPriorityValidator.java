/*
 * Its validate method adds no error messages for any entity.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class SupplyResPriorityValidator extends AbstractValidator {
  public void validate() {
  }
}
