/*
 * Prepares the scheme save operation. onPreparePropertys adds field keys for the material
 * category, work center, calc result subentry and work shift entries to the fields loaded for the
 * operation. onAddValidators registers the two save validators.
 */
package kd.mmc.mrp.opplugin.pls;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mrp.opplugin.pls.validator.SchemeSaveValidator;
import kd.mmc.mrp.opplugin.pls.validator.WorkShiftEntryValidator;

public class SchemeSaveOp extends AbstractOperationServicePlugIn {
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// This list belongs to the event args, so the keys are added to it in place. Entry keys
		// appear next to their ".seq" forms, for example "matcategoryentry" and
		// "matcategoryentry.seq".
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("matcategoryentry.seq");
		fieldKeys.add("matcategoryentry");
		fieldKeys.add("category");
		fieldKeys.add("material_id");
		fieldKeys.add("materialgroup_id");
		fieldKeys.add("workcentersubentry");
		fieldKeys.add("priority");
		fieldKeys.add("workcenterentry");
		fieldKeys.add("workcenterentry.seq");
		fieldKeys.add("calcresultsubentry");
		fieldKeys.add("material_2");
		fieldKeys.add("materialgroup_2");
		fieldKeys.add("ispartincalc_1");
		fieldKeys.add("isclasssystem");
		fieldKeys.add("classsystem_id");
		fieldKeys.add("workshift_id");
		fieldKeys.add("workcenter_id");
		fieldKeys.add("category_2");
		// The two work shift entry flags are named with the entry prefix, unlike most of the keys
		// above.
		fieldKeys.add("workshiftentry.iscrossday");
		fieldKeys.add("workshiftentry.iscal");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// A new instance of each validator is created every time the event fires.
		e.addValidator(new SchemeSaveValidator());
		e.addValidator(new WorkShiftEntryValidator());
	}
}
