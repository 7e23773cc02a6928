/*
 * Stand-in for the host platform's FormView: a form open on one bill row, whose data model holds
 * that row with its entries, with a page cache and its show parameters.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * The model hands back the same bill row from both getDataEntity calls, ignoring includeEntries;
 * the page cache is a plain map held by this view.
 */
public class FormView implements IFormView {
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, String> cache = new HashMap<>();
    private final IDataModel model;
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    public FormView(DynamicObject bill) {
        model = new IDataModel() {
            @Override
            public DynamicObject getDataEntity() {
                return bill;
            }

            @Override
            public DynamicObject getDataEntity(boolean includeEntries) {
                return bill;
            }

            @Override
            public Object getValue(String name) {
                return bill.get(name);
            }
        };
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }
}
