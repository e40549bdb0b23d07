package kd.mmc.mrp.opplugin.pls;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mrp.opplugin.pls.validator.CompleteResultValidator;
import kd.mmc.mrp.opplugin.pls.validator.SchemeSubmitValidator;

public class SchemeSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the data source entry, the work center entry with its calc-result subentry, and their
     * flags, which the submit validators check.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasourceentry");
        fieldKeys.add("ispartincalc");
        fieldKeys.add("completeresult");
        fieldKeys.add("workcenterentry");
        fieldKeys.add("calcresultsubentry");
        fieldKeys.add("ispartincalc_1");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the scheme check and then the complete-result check.
        e.addValidator(new SchemeSubmitValidator());
        e.addValidator(new CompleteResultValidator());
    }
}
