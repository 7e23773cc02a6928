/*
 * Stand-in for the host platform's history-model version change. A history-versioned entity keeps,
 * per business object, its own row (id equal to boid, no hisversion) and version rows (boid of the
 * object, hisversion "001", "002", ..., sourcevid the version they came from). A version change
 * copies each given row, as it is in memory, into a new version row with the next hisversion (its
 * entry rows as new rows); when current is true the object's row then points at that version (its
 * sourcevid) and is stored too.
 * A row without boid is no history-model row: the change fails and stores nothing.
 */
package kd.hr.hbp.business.service.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisVersionChangeService {
    public static HisResponse<VersionChangeRespData> versionChange(DynamicObject[] rows, String entityName, boolean current) {
        if (Arrays.stream(rows).anyMatch(row -> row.getLong("boid") == 0L)) {
            return new HisResponse<>(EnumResponseCode.FAIL.getCode(), null);
        }
        List<DynamicObject> written = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject version = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            HRDynamicObjectUtils.copy(row, version, Collections.emptySet(), true);
            version.set("id", 0L);
            version.set("hisversion", String.format("%03d", lastVersion(entityName, row.getLong("boid")) + 1));
            DataStore.save(version);
            if (current) {
                row.set("sourcevid", version.getLong("id"));
                DataStore.save(row);
            }
            written.add(row);
            written.add(version);
        }
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(),
                new VersionChangeRespData(written.toArray(new DynamicObject[0])));
    }

    private static int lastVersion(String entityName, long boid) {
        return Arrays.stream(DataStore.query(entityName, new QFilter[]{new QFilter("boid", "=", boid)}))
                .map(row -> row.getString("hisversion")).filter(v -> v != null && !v.isEmpty())
                .mapToInt(Integer::parseInt).max().orElse(0);
    }
}
