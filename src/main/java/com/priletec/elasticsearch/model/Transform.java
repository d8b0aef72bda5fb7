/*
 * Builds Elasticsearch indexes from model concepts and fills them with rows from SQL queries.
 * conceptToElasticSearchIndice turns a concept's relations and their extension attributes into a
 * type mapping, then buildIndice creates a new index with a random version suffix, moves the alias
 * off the indexes that held it, deletes those indexes and points the alias at the new one.
 * importDataToElasticSearch resolves the alias to its index, runs the query on the model's
 * connection, converts each row to a JSON document keyed by its sorted key values and upserts them
 * in bulk batches of 200. Both paths use the indices admin client of the shared
 * ElasticSearchClient, which must already be initialised.
 */
package com.priletec.elasticsearch.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priletec.data.SQLUtils;
import com.priletec.elasticsearch.ElasticSearchClient;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.justep.common.ShortUUID;
import com.justep.model.Concept;
import com.justep.model.Model;
import com.justep.model.ModelUtils;
import com.justep.model.Relation;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequestBuilder;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class Transform {
	private static final Logger logger = Logger.getLogger(Transform.class);
	private ElasticSearchClient client;

	public Transform(ElasticSearchClient client) {
		this.client = client;
	}

	/**
	 * Only a Boolean TRUE in an extension attribute turns a setting on; a missing value or any
	 * other value counts as false.
	 */
	private Map<String, Object> getConceptTypeMapping(Concept concept, String columns) {
		Map<String, Object> type = new HashMap<String, Object>();
		Map<String, Object> properties = new HashMap<String, Object>();
		type.put("properties", properties);

		if (Boolean.TRUE.equals(concept.getExtAttributeValue("http://www.priletec.com", "esUseAll"))) {
			type.put("_all", JSON.parseObject("{\"enabled\":true}"));
		} else {
			type.put("_all", JSON.parseObject("{\"enabled\":false}"));
		}
		if (Boolean.TRUE.equals(concept.getExtAttributeValue("http://www.priletec.com", "esStoreAll"))) {
			((JSONObject) type.get("_all")).put("store", true);
		} else {
			((JSONObject) type.get("_all")).put("store", false);
		}

		JSONArray sourceFields = new JSONArray();
		// Column names are upper-cased before matching; a null list leaves only key relations in
		// the mapping.
		List<String> rNames = Arrays.asList(columns == null ? new String[] {} : columns.toUpperCase().split(","));
		for (Relation r : concept.getRelations()) {
			Boolean esStore = (Boolean) r.getExtAttributeValue("http://www.priletec.com", "esStore");
			Boolean esIncludeInAll = (Boolean) r.getExtAttributeValue("http://www.priletec.com", "esIncludeInAll");
			String esIndex = (String) r.getExtAttributeValue("http://www.priletec.com", "esIndex");
			String esAnalyzer = (String) r.getExtAttributeValue("http://www.priletec.com", "esAnalyzer");
			String dataType = (String) r.getExtAttributeValue("http://www.priletec.com", "esType");
			Map<String, Object> field = new HashMap<String, Object>();
			// Key relations are always included and indexed not_analyzed, and their esAnalyzer and
			// esIndex attributes are not read.
			if (r.isKeyRelation()) {
				field.put("index", "not_analyzed");
			} else if (!rNames.contains(r.getName().toUpperCase())) {// 当列既不是主键也不在列表中时，则跳过，不处理列
				continue;
			} else {
				if (esAnalyzer != null && esAnalyzer.trim().length() > 0) {
					field.put("analyzer", esAnalyzer);
				}
				if (esIndex != null && esIndex.trim().length() > 0) {
					field.put("index", esIndex);// 优先使用用户设置的索引
				}
			}

			sourceFields.add(r.getName().toUpperCase());

			// esType overrides the model data type; for example a Decimal relation with scale 2
			// maps to double and with scale 0 to integer.
			if (dataType == null) {
				dataType = r.getDataType();
			}
			if ("Decimal".equals(dataType)) {
				if (r.getScale() > 0) {
					field.put("type", "double");
				} else {
					field.put("type", "integer");
				}
			} else if ("Date".equals(dataType) || "DateTime".equals(dataType) || "Time".equals(dataType)) {
				// The date formats match the formatters importDataToElasticSearch uses, so
				// imported values parse against the mapping.
				field.put("type", "date");
				if ("Date".equals(dataType)) {
					field.put("format", "yyyy-MM-dd");
				} else if ("DateTime".equals(dataType)) {
					field.put("format", "yyyy-MM-dd HH:mm:ss");
				} else {
					field.put("format", "HH:mm:ss");
				}
			} else if ("Blob".equals(dataType)) {
				field.put("type", "text");
			} else {
				// Any other type name is lower-cased, so "String" becomes "string".
				field.put("type", dataType.toLowerCase());
			}

			// store and include_in_all are written as the strings "true" or "false", not booleans.
			if (Boolean.TRUE.equals(esStore)) {
				field.put("store", "true");
			} else {
				field.put("store", "false");
			}
			if (Boolean.TRUE.equals(esIncludeInAll)) {
				field.put("include_in_all", "true");
			} else {
				field.put("include_in_all", "false");
			}
			properties.put(r.getName().toUpperCase(), field);
		}
		// _source keeps only the mapped fields in relation order, for example a key ID with
		// columns "name,age" gives ["ID","NAME","AGE"]; with no fields _source is disabled.
		if (sourceFields.size() > 0) {
			type.put("_source", JSON.parseObject("{\"includes\":" + sourceFields.toJSONString() + "}"));
		} else {
			type.put("_source", JSON.parseObject("{\"enabled\":false}"));
		}
		return type;
	}

	public String conceptToElasticSearchIndice(String path, String concept, String aliasName, String columns) {
		Concept c = ModelUtils.getModel(path).getUseableConcept(concept);

		// The alias defaults to the concept name, and each call uses a fresh lower-cased ShortUUID
		// as the version, so every call creates a new index and returns its name.
		return buildIndice(concept, ((aliasName == null) ? concept : aliasName), getConceptTypeMapping(c, columns), ShortUUID.generate().toLowerCase(), false);
	}

	private String buildIndice(String typeName, String aliasName, Map<String, Object> type, String version, boolean reindex) {
		IndicesAdminClient indicesAdminClient = this.client.getIndicesAdminClient();
		// For example type "Order" with version "x1y2" gives index "order_x1y2".
		String indexName = typeName.toLowerCase() + "_" + version;

		System.out.println("create index " + indexName + " as " + aliasName + " add type " + typeName);

		// 判断别名是否存在
		if (indicesAdminClient.prepareAliasesExist(aliasName).get().isExists()) {// 如果别名存在
			// Looks up both the alias and its lower-case form, so indexes holding either spelling
			// are found.
			GetAliasesResponse response = indicesAdminClient.prepareGetAliases(new String[] { aliasName, aliasName.toLowerCase() }).get();
			ImmutableOpenMap<String, List<AliasMetaData>> aliases = response.getAliases();
			Iterator<ObjectObjectCursor<String, List<AliasMetaData>>> itor = aliases.iterator();
			IndicesAliasesRequestBuilder aliasesBuilder = indicesAdminClient.prepareAliases();
			Set<String> oldIndexs = new HashSet<String>();
			while (itor.hasNext()) {
				ObjectObjectCursor<String, List<AliasMetaData>> e = itor.next();
				List<AliasMetaData> list = e.value;
				String idxName = e.key;
				for (AliasMetaData m : list) {
					aliasesBuilder.removeAlias(idxName, m.alias());
				}
				// Without reindex, each index that held the alias is collected for deletion; with
				// reindex they keep their data and only lose the alias.
				if (!reindex) {
					if (indicesAdminClient.prepareExists(idxName).get().isExists()) {
						oldIndexs.add(idxName);
					}
				}
			}
			// Alias removals go out as one request before the old indexes are deleted.
			aliasesBuilder.get();
			if (oldIndexs.size() > 0) {
				indicesAdminClient.prepareDelete(oldIndexs.toArray(new String[] {})).get();
			}
		}

		// An existing index only gets the mapping added when its type is absent; an existing type
		// is left unchanged.
		if (indicesAdminClient.prepareExists(indexName).get().isExists()) {// 如果索引已经存在，补充mapping信息
			if (!indicesAdminClient.prepareTypesExists(indexName).setTypes(typeName).get().isExists()) {
				PutMappingRequestBuilder builder = indicesAdminClient.preparePutMapping(indexName);
				builder.setType(typeName);
				builder.setSource(type).get();
			}
		} else {
			CreateIndexRequestBuilder builder = indicesAdminClient.prepareCreate(indexName);
			// New indexes get one shard and no replicas.
			builder.setSettings(Settings.builder().put("index.number_of_shards", 1).put("index.number_of_replicas", 0));
			Map<String, Object> index = new HashMap<String, Object>();
			index.put(typeName, type);
			// The mapping is wrapped under the type name, as the create-index mapping body
			// expects.
			builder.addMapping(typeName, index);
			System.out.println(type);
			builder.get();
		}

		// The alias is added last, once the index and its mapping are in place.
		indicesAdminClient.prepareAliases().addAlias(indexName, aliasName).get();
		return indexName;
	}

	/**
	 * The index must already exist under aliasName, for example from conceptToElasticSearchIndice;
	 * rows are written to that index with the concept name as type.
	 */
	public void importDataToElasticSearch(String model, String concept, String sql, String aliasName) {
		Model dataModel = ModelUtils.getModel(model);
		Concept c = dataModel.getUseableConcept(concept);

		logger.debug("copy [" + c.getName() + "] to elasticSearch [" + aliasName + "]");
		IndicesAdminClient indicesAdminClient = this.client.getIndicesAdminClient();
		// If several indexes hold the alias, only the first one returned is used.
		Iterator<ObjectObjectCursor<String, List<AliasMetaData>>> itor = indicesAdminClient.prepareGetAliases(new String[] { aliasName }).get().getAliases().iterator();
		String indexName = null;
		if (itor.hasNext()) {
			indexName = itor.next().key;
		}
		// A missing alias is logged and the method returns without running the query or raising an
		// error.
		if (indexName == null) {
			logger.error("not exists alias " + aliasName);
			return;
		}

		Connection conn = null;
		Statement statement = null;
		ResultSet resultSet = null;
		BulkRequestBuilder bulkRequest = this.client.prepareBulk();

		try {
			List<Object> datas = new ArrayList<Object>();
			List<String> keys = new ArrayList<String>();

			// Key names are sorted so that each document id depends on the key values, not on the
			// order of the key relations, for example ID_B and ID_A become [ID_A, ID_B].
			for (Relation r : c.getKeyRelations()) {
				keys.add(r.getName().toUpperCase());
			}
			if (keys.size() > 1) {
				Collections.sort(keys);
			}

			conn = ModelUtils.getConnection(dataModel);
			statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			resultSet = statement.executeQuery(sql);
			int cnt = 0;
			// The formatters are local to this call, so concurrent imports do not share them.
			SimpleDateFormat dateFMT = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateTimeFMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat timeFMT = new SimpleDateFormat("HH:mm:ss");
			ResultSetMetaData rsm = resultSet.getMetaData();
			Map<String, String> relationNames = new HashMap<String, String>();
			for (Relation r : c.getRelations()) {
				relationNames.put(r.getName().toUpperCase(), r.getName());
			}
			while (resultSet.next()) {
				XContentBuilder cb = XContentFactory.jsonBuilder().startObject();
				datas.clear();
				// Each row starts with one null slot per key so values can be placed at their
				// sorted position.
				datas.addAll(Collections.nCopies(keys.size(), null));
				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String name = rsm.getColumnLabel(i).toUpperCase();
					// Result columns are matched to relations case-insensitively through
					// relationNames.
					Relation r = c.getRelation(relationNames.get(name));

					if (r != null) {
						String esType = (String) r.getExtAttributeValue("http://www.priletec.com", "esType");
						// The upper-cased label still finds the column because JDBC column-name
						// lookups ignore case.
						Object obj = resultSet.getObject(name);
						try {
							// Each data type has its own conversion, and SQL nulls stay null
							// except where noted below.
							if ("String".equals(r.getDataType())) {
								if (obj instanceof Clob) {
									obj = SQLUtils.getClobText((Clob) obj);
								} else if (obj != null) {
									obj = resultSet.getString(name);
								}
							} else if ("Integer".equals(r.getDataType())) {
								if (obj != null) {
									obj = resultSet.getInt(name);
								}
							} else if ("Blob".equals(r.getDataType())) {
								if (obj != null) {
									if ("attachment".equals(esType)) {
										obj = SQLUtils.blobToBase64(obj);
									} else {
										obj = SQLUtils.blobToString(obj);
									}
								}
							} else if ("Date".equals(r.getDataType())) {
								if (obj != null) {
									obj = dateFMT.format(resultSet.getDate(name));
								}
							} else if ("DateTime".equals(r.getDataType())) {
								if (obj != null) {
									obj = dateTimeFMT.format(resultSet.getTimestamp(name));
								}
							} else if ("Time".equals(r.getDataType())) {
								if (obj != null) {
									obj = timeFMT.format(resultSet.getTime(name));
								}
							} else if ("Decimal".equals(r.getDataType())) {
								// getBigDecimal is called even for nulls, because it returns null
								// for an SQL NULL.
								obj = resultSet.getBigDecimal(name);
							} else if ("Float".equals(r.getDataType())) {
								if (obj != null) {
									obj = resultSet.getFloat(name);
								}
							} else if ("Object".equals(r.getDataType())) {
							} else if ("Text".equals(r.getDataType())) {
								if (obj instanceof Clob) {
									obj = SQLUtils.getClobText((Clob) obj);
								} else if (obj != null) {
									obj = obj.toString();
								}
							} else {
								// A column with an unknown data type is reported and left out of
								// the document, and the row goes on.
								System.out.println("接收到错误的columnType：" + r.getDataType());
								continue;
							}
							// With esType boolean, numbers above zero, "true" and "1" become true;
							// null, 0 and strings such as "yes" become false; any other non-null
							// object becomes true.
							if ("boolean".equals(esType)) {// 当使用Boolean类型时
								if (obj != null) {
									if (obj instanceof Number) {
										obj = ((Number) obj).intValue() > 0;
									} else if (obj instanceof String) {
										obj = "true".equals(obj) || "1".equals(obj);
									} else {
										obj = true;
									}
								} else {
									obj = false;
								}
							}
							cb.field(name, obj);
							// The upper-cased label equals the key name, so indexOf finds the slot
							// in the sorted key list.
							if (r.isKeyRelation()) {// 按排序后的主键位置收集主键值，用于生成文档id
								datas.set(keys.indexOf(name), obj == null ? null : obj.toString());
							}
						} catch (Exception e) {
							logger.error("读取" + c.getName() + "." + name + "[" + r.getDataType() + "]异常", e);
						}
					}
				}
				cb.endObject();

				// The document id is built from the key values in sorted key order.
				String key = ModelUtils.encode(datas);

				// Passing the same content as doc and upsert creates the document when absent and
				// merges the fields into an existing one.
				UpdateRequestBuilder ub = this.client.prepareUpdate(indexName, c.getName(), key).setDoc(cb).setUpsert(cb);
				bulkRequest.add(ub);
				// Every 200 rows the batch is sent and a new builder started, so at most 200
				// updates are held at once.
				if (++cnt == 200) {
					checkBulkResponse(bulkRequest.execute().actionGet());
					cnt = 0;
					bulkRequest = this.client.prepareBulk();
				}

			}
			// Sends the last partial batch; with no rows nothing is sent.
			if (cnt > 0) {
				checkBulkResponse(bulkRequest.execute().actionGet());
			}
		} catch (Exception e) {
			// Errors stop the import and reach the caller. Result set, statement and connection
			// are still closed in order below.
			throw new RuntimeException(e);
		} finally {
			// Each close is attempted on its own so a failure in one does not stop the others.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception err) {
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception err) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception err) {
				}
			}
		}
	}

	/**
	 * Failed items are only logged, so the import goes on past documents the cluster rejected.
	 */
	private void checkBulkResponse(BulkResponse r) {
		if (r.hasFailures()) {
			for (BulkItemResponse item : r.getItems()) {
				if (item.isFailed()) {
					logger.error(item.getFailureMessage());
				}
			}
		}
	}

}
