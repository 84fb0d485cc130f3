package elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Keeps one shared RestHighLevelClient in a static field. Every public operation opens it first
 * and closes it at the end, so each call pays for a fresh connection.
 */
public class ElasticSearch {

  private static final String HOST = "localhost";
  private static final int PORT_ONE = 9200;
  private static final String SCHEME = "http";
  private static RestHighLevelClient restHighLevelClient;
  private static int connectionUsers;
  private static final String INDEX = "productdata";
  private static final String TYPE = "product";

  private static String url = System.getProperty("db.url", "jdbc:mysql://203.0.113.10:3306/marketplace");
  private static String dbdriver = "com.mysql.jdbc.Driver";
  private static String username = "dbuser";
  private static String password = "DB_PASSWORD_PLACEHOLDER";

  /**
   * Builds the client only when none exists. It is synchronized so concurrent callers cannot each
   * create one.
   * It is static, so the lock is the class's and holds across instances. It counts the callers
   * that use the client.
   */
  private static synchronized RestHighLevelClient makeConnection(){
    if (restHighLevelClient == null){
      restHighLevelClient = new RestHighLevelClient(
          RestClient.builder(new HttpHost(HOST, PORT_ONE, SCHEME)));
    }
    connectionUsers++;
    return restHighLevelClient;
  }

  /**
   * Nulling the field after close makes the next makeConnection build a new client. This needs a
   * client to exist, so call it only after makeConnection.
   * Only the last caller that still uses the client closes it, so call it once for each
   * makeConnection.
   */
  private static synchronized void closeConnection() throws IOException {
    if (--connectionUsers == 0){
      restHighLevelClient.close();
      restHighLevelClient = null;
    }
  }

  //Method to delete data from elastic search. String id is the primary key from database for item_id
  public void deleteData(String id) throws ElasticSearchException {
    // The returned client is ignored; the static field is used directly below.
    makeConnection();
    DeleteRequest deleteRequest = new DeleteRequest(
        INDEX,
        TYPE,
        id);
    try{
      restHighLevelClient.delete(deleteRequest);
    }catch (java.io.IOException e){
      throw new ElasticSearchException(e);
    }finally{
      try {
        closeConnection();
      }catch (java.io.IOException ex){
        throw new ElasticSearchException(ex);
      }
    }
  }

  //Input data to search on with the approparite datatype and format. Everything coming from database as a string.
  public void insertData(String id, String active, String item_title, int item_like_count, double selling_price) throws ElasticSearchException {
    makeConnection();
    Map<String, Object> dataMap = new HashMap<String, Object>();
    // These field names must match the ones searchData queries: item_title, selling_price,
    // item_like_count and active.
    dataMap.put("active", active);
    dataMap.put("item_title", item_title);
    dataMap.put("item_like_count", item_like_count);
    dataMap.put("selling_price", selling_price);

    // The id becomes the document _id, so searchData's hit.getId() gives back this same item_id.
    // Indexing an existing id replaces that document.
    IndexRequest indexRequest = new IndexRequest(
        INDEX,
        TYPE,
        id)
        .source(dataMap)
        .setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);

    try{
      IndexResponse response = restHighLevelClient.index(indexRequest);
      System.out.println(response.status());
    }
    catch(ElasticsearchException e) {
      throw new ElasticSearchException(e);
    }catch (java.io.IOException ex){
      throw new ElasticSearchException(ex);
    }finally{
      try {
        closeConnection();
      }catch (java.io.IOException ex){
        throw new ElasticSearchException(ex);
      }
    }
  }

  /**
   * This merges the given fields into an existing document with this id. The parameter order
   * differs from insertData, with title before active.
   */
  public void updateData(String id, String item_title, String active, int item_like_count, double selling_price) throws ElasticSearchException {
    makeConnection();
    UpdateRequest updateRequest = new UpdateRequest(
        INDEX,
        TYPE,
        id);

    try {
      Map<String, Object> dataMap = new HashMap<String, Object>();
      dataMap.put("item_title", item_title);
      dataMap.put("selling_price", selling_price);
      dataMap.put("item_like_count", item_like_count);
      dataMap.put("active", active);
      updateRequest.doc(dataMap);
      UpdateResponse updateResponse = restHighLevelClient.update(updateRequest);
      System.out.println(updateResponse.status());
    } catch (JsonProcessingException e) {
      throw new ElasticSearchException(e);
    } catch (java.io.IOException e){
      throw new ElasticSearchException(e);
    }finally{
      try {
        closeConnection();
      }catch (java.io.IOException ex){
        throw new ElasticSearchException(ex);
      }
    }
  }

  //Fuzzy search on product title, range search on selling price & item like count. Returns a set of item_ids for the
  //mysql queries
  public HashSet<String> searchData(String active, String item_title, int likes, double lowPrice, double highPrice) throws ElasticSearchException {
    makeConnection();
    HashSet<String> returnedData = new HashSet<String>();
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

    // AUTO fuzziness allows 0 edits for terms of 1-2 characters, 1 edit for 3-5, and 2 for longer
    // terms.
    boolQuery.must(
        QueryBuilders.multiMatchQuery(item_title,
            "item_title")
            .fuzziness(Fuzziness.AUTO));
    // Both bounds are inclusive, so with lowPrice 0 and highPrice 1000, an item priced exactly
    // 1000 matches.
    boolQuery.must(
        QueryBuilders.rangeQuery("selling_price")
            .from(lowPrice).to(highPrice));
    // There is no upper bound: likes is an inclusive minimum.
    boolQuery.must(
        QueryBuilders.rangeQuery("item_like_count")
            .from(likes));
    boolQuery.must(QueryBuilders.matchQuery("active", active));

    SearchRequest searchRequest = new SearchRequest(INDEX);
    sourceBuilder.query(boolQuery);
    sourceBuilder.size(10000);
    searchRequest.source(sourceBuilder);

    try {
      // Up to 10000 hits are collected, the size that the source sets and the index's default
      // max_result_window; without it only the first 10 would come back.
      SearchResponse searchResponse = restHighLevelClient.search(searchRequest);
      SearchHits hits = searchResponse.getHits();
      SearchHit[] searchHits = hits.getHits();
      for (SearchHit hit : searchHits) {
        returnedData.add(hit.getId());
      }
    } catch (java.io.IOException e){
      throw new ElasticSearchException(e);
    }finally{
      try {
        closeConnection();
      }catch (java.io.IOException ex){
        throw new ElasticSearchException(ex);
      }
    }
    return returnedData;
  }

  //Runs searchData on first query to get item_id set, sends them to mysql to
  //get the ordered data
  public LinkedHashMap<String, LinkedHashMap<String, String>> searchExportData(String active, String item_title, int likes, double lowPrice, double highPrice, String sortOrder) throws ElasticSearchException {
    LinkedHashMap<String, LinkedHashMap<String, String>> productMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    HashSet<String> returnedData = new HashSet<String>();
    // The HashSet drops the relevance order. The final order comes only from the MySQL sort.
    returnedData = searchData(active, item_title, likes, lowPrice, highPrice);
    MySQLSearch mysql = new MySQLSearch(returnedData);
    productMap = mysql.getData(sortOrder);
    return productMap;
  }

  //Populates the elastic search index with data from MYSQL at the moment of running
  public void updateElasticDB() throws ElasticSearchException {
    LinkedHashMap<String, LinkedHashMap<String, String>> productMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    Connection con = null;
    try{
      Class.forName(dbdriver);
      con= DriverManager.getConnection(url,username, password);
      Statement stmt=con.createStatement();
      System.out.println("select * from t_item");
      ResultSet rs=stmt.executeQuery("select * from t_item ");

      while(rs.next()){
        //rs to hashmap of hashmaps
        String itemId = rs.getString("item_id");
        String itemTitle = rs.getString("item_title");
        String selling_price = rs.getString("selling_price");
        String item_like_count = rs.getString("item_like_count");
        String active = rs.getString("active");

        // If item_id repeats, the later row's values overwrite the earlier one's in the same
        // entry.
        if(!productMap.containsKey(rs.getString("item_id"))){
          productMap.put(itemId, new LinkedHashMap<String, String>());
        }

        productMap.get(itemId).put("itemId", itemId);
        productMap.get(itemId).put("itemTitle", itemTitle);
        productMap.get(itemId).put("price", selling_price);
        productMap.get(itemId).put("item_like_count", item_like_count);
        productMap.get(itemId).put("active", active);
      }
    }catch(Exception e){
      throw new ElasticSearchException(e);
    }finally{
      try{
        if(con != null) con.close();
      }catch(Exception ex){}
    }
    // This runs after the MySQL connection is closed. Every row needs numeric price and like-count
    // strings, because a null or non-numeric value makes parseDouble or parseInt throw and stops
    // the loop.
    for(String key : productMap.keySet()){
      String itemTitle = productMap.get(key).get("itemTitle");
      String active = productMap.get(key).get("active");
      double price = Double.parseDouble(productMap.get(key).get("price"));
      int likeCount = Integer.parseInt(productMap.get(key).get("item_like_count"));
      // Each insert opens and closes its own client.
      insertData(key,active,itemTitle,likeCount,price);
    }
  }

  public static void main(String[] args) throws ElasticSearchException {
    ElasticSearch elasticSearch = new ElasticSearch();

    elasticSearch.insertData("1","yes","Chevrolet",20,80);
    LinkedHashMap<String, LinkedHashMap<String, String>> productMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();

    productMap = elasticSearch.searchExportData("yes","Chevrolet",0,0.00,1000000,"Likes : low -> high");
    for(String key : productMap.keySet()) {
      System.out.println(productMap.get(key));
    }


  }
}
