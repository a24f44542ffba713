/* Stand-in for the ERP platform: finds the direct source and target bills of bills for the workflow. */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRelationService {

    Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks,
            Map<String, Object> extraParams);

    Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks,
            Map<String, Object> extraParams);
}
