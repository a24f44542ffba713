/*
 * Links component lists (pom_mftstock) and allocation plans (pom_allocationplan) in both
 * directions for workflow bill tracing. The upstream lookup loads the given target bills and reads
 * their comma-separated upperbillid. It returns every usable id found there under the
 * component-list entity. The downstream lookup runs one query on upperbillid_tag for each source
 * id, matching it as one of the tag's comma-separated ids, and gathers the allocation-plan keys.
 * Both methods return an empty map for an empty key list, and the two entity-number fields are
 * the only shared state.
 */
package kd.mmc.pom.mservice.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;

/**
 * 组件清单-分配计划  下游单据工作流关联拆分策略
 * mftstock-allocationplan
 */
public class PomMftStockToPomAllocationplanRelationServiceImpl implements IRelationService {

	private static Log logger = LogFactory.getLog(PomMftStockToPomAllocationplanRelationServiceImpl.class);

	private String mftStockEntity = "pom_mftstock";
	private String allocationplanEntity = "pom_allocationplan";

	/**
	 * Skips blank parts and "0", so "101,,0,102" adds only 101 and 102; the set also collapses ids
	 * repeated across bills.
	 */
	private void addElementNotNullOrZero(Set<String> stringSet, String element) {
		if (StringUtils.isNotBlank(element) && !"0".equals(element)) {
			stringSet.add(element);
		}
	}

	/**
	 * 获得源单据单号
	 *
	 * @param targetEntityNumber 目标单实体编号
	 * @param tpks               目标单表ID
	 * @return 源单据实体Map<单据实体编号, Set < 单据主键 > >
	 */
	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks, Map<String, Object> extraParams) {


		// 如果目标单表ID为空则返回
		if (tpks.isEmpty()) {
			return new HashMap<>();
		}

		// 获得目标实体主键
		ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();

		// 根据目标单主键ID取得的所有 目标单的pks
		// 也是 targetEntity 的数据
		Object[] pks = tpks.toArray();
		// 如果目标实体主键类型是长整形则转换为长整形数组
		if (prop instanceof LongProp) {
			// Converted in place so the "in" filter compares longs with a long key column; "7"
			// becomes 7L, and a non-numeric string throws NumberFormatException.
			for (int i = 0; i < pks.length; i++) {
				pks[i] = Long.valueOf(tpks.get(i));
			}
		}

		// 目标单查询值
		String selectProperties = "upperbillid";

		// 加载目标实体数据
		DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, selectProperties,
				new QFilter("id", "in", pks).toArray());

		// 如果数据不为空则执行业务逻辑
		if (null != targetObjs && targetObjs.length >= 1) {
			Set<String> ids = new HashSet<>(16);
			// 解析逗号分隔的上游单据ID
			for (DynamicObject targetObj : targetObjs) {
				// upperbillid may hold several component-list ids joined by commas, so each bill
				// can name more than one source.
				String upperbillid = targetObj.getString("upperbillid");
				if (StringUtils.isNotBlank(upperbillid)) {
					String[] parts = upperbillid.split(",");
					for (String part : parts) {
						addElementNotNullOrZero(ids, part);
					}
				}
			}
			// 源单为组件清单
			Map<String, Set<String>> ret = new HashMap<>();
			// The key is always the component-list entity, whatever targetEntityNumber was; the
			// set is empty if every part was blank or "0".
			ret.put(mftStockEntity, ids);
			return ret;
		} else {
			// No target bill was found for the keys, so only a log line is written and an empty
			// map is returned.
			logger.info(String.format("targetObjs[%1$s] PK in [%2$s] is null.", targetEntityNumber, StringUtils.join(pks, ",")));
			return new HashMap<>();
		}
	}

	/**
	 * 获得目标单据单号
	 *
	 * @param srcEntityNumber 源单实体编号
	 * @param spks            源单表ID
	 * @return 目标单据实体Map<单据实体编号, Set < 单据主键 > >
	 */
	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks, Map<String, Object> extraParams) {
		if (spks.isEmpty()) {
			return new HashMap<>();
		}

		Set<String> ids = new HashSet<>(16);

		for (String spk : spks) {
			// The tag holds comma-separated ids, so spk must be one whole element of it: spk 12
			// matches "12", "12,30", "30,12" and "30,12,40", but not "112" or "120".
			QFilter qFilter = new QFilter("upperbillid_tag", "=", spk).or("upperbillid_tag", "like", spk + ",%")
					.or("upperbillid_tag", "like", "%," + spk).or("upperbillid_tag", "like", "%," + spk + ",%");
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys(allocationplanEntity, qFilter.toArray(), "", -1);
			for (Object id : idList) {
				ids.add(String.valueOf(id));
			}
		}

		// The key is always the allocation-plan entity; its set is empty when no tag matched any
		// source id.
		Map<String, Set<String>> ret = new HashMap<>();
		ret.put(allocationplanEntity, ids);
		return ret;
	}

}
