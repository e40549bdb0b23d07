// Stand-in for the host platform's BaseDataServiceHelper (not its code): base data usable by an org
// are those whose useorg is that org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataProFilter(String entityName, Long orgId, String field) {
        return new QFilter("useorg", "=", orgId);
    }
}
