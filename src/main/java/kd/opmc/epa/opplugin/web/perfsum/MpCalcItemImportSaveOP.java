/*
 * Prepares imported calculation-item rows and saves them through MpCalcItemEntityService. For each
 * row, the category text decides whether scoresystem and perfleve are cleared. The row is then
 * linked to an evaluation object built from its boid, marked unused, and given category "1". No
 * validators are registered, and an empty batch returns without saving.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;

/**
 * @Description mpcalcitem_import
 **/
public class MpCalcItemImportSaveOP extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(MpCalcItemImportSaveOP.class);
    public MpCalcItemImportSaveOP() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("evaobj.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // This helper only creates empty epa_actevalobj objects, which serve as references
        // carrying just an id.
        HRBaseServiceHelper evaObjService = new HRBaseServiceHelper("epa_actevalobj");
        if(dataEntities.length==0) {
            return;
        }
            int length = dataEntities.length;
        for (int i = 0; i < length; i++) {
            DynamicObject evaObj = evaObjService.generateEmptyDynamicObject();
            DynamicObject obj = dataEntities[i];
            //是否要设置为空
            String category = obj.getString("category");
            if (HRStringUtils.isNotEmpty(category)) {
                // The checks are substring matches. A category containing both "score" and "level"
                // clears both fields, and an empty one clears neither.
                if (category.contains("score")) {
                    obj.set("scoresystem", null);
                }
                if (category.contains("level")) {
                    obj.set("perfleve", null);
                }
            }
            // The incoming category is logged before it is overwritten below.
            LOG.info("#MpCalcItemImportValidator#MpCalcItemImportSaveOP#category:{}", category);
            //评估对象模型
            evaObj.set("id", obj.getLong("boid"));
            obj.set("evaobj", evaObj);
            obj.set("isused", Boolean.FALSE);
            // The category is overwritten only after it was read, so its imported value affects
            // nothing but the clearing above.
            obj.set("category", "1");
        }

        MpCalcItemEntityService mpCalcItemEntityService =new  MpCalcItemEntityService();
        // All rows are saved in one call inside the operation transaction.
        mpCalcItemEntityService.save(dataEntities);
    }
}
