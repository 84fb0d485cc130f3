/*
 * Loads rows of the MySQL t_item table for a set of item ids, such as the set
 * ElasticSearch.searchData returns, and returns them in an order picked by a sort label. The
 * constructor stores the id set, and getData builds a prepared IN query with one placeholder per
 * id. It binds each id, runs the query and copies every row into a map keyed by item_id. Each
 * getData call opens and closes its own connection, and wraps any failure in
 * ElasticSearchException.
 */
package elasticsearch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

public class MySQLSearch {

  /**
   * Rebuilt on every getData call; its insertion order is the row order of the query, so the
   * chosen sort survives as the map's iteration order.
   */
  LinkedHashMap<String, LinkedHashMap<String, String>> productMap;

  HashSet<String> returnedSet = new HashSet<String>();

  private static String url = System.getProperty("db.url", "jdbc:mysql://203.0.113.10:3306/marketplace");
  private static String dbdriver = "com.mysql.jdbc.Driver";
  private static String username = "dbuser";
  private static String password = "DB_PASSWORD_PLACEHOLDER";

  public MySQLSearch(HashSet<String> returnedSet){
    // The set is stored as given; a null set makes getData return null, while an empty one gives
    // an empty map.
    this.returnedSet = returnedSet;
  }

  //Filter item_ids returned by elastic search and sort mysql output based on current sort key
  public LinkedHashMap<String, LinkedHashMap<String, String>> getData(String sortOrder) throws ElasticSearchException {
    productMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    if(returnedSet == null){
      return null;
    }
    // No ids means no rows; an empty IN list would not be valid SQL.
    if(returnedSet.isEmpty()){
      return productMap;
    }
    String sortCondition = "";
    Connection con = null;
    try{
      Class.forName(dbdriver);
      con= DriverManager.getConnection(url,username, password);

      //one placeholder per item_id, bound below
      String condition = "(" + StringUtils.join(Collections.nCopies(returnedSet.size(), "?").toArray(), ",") + ")";
      // Only these four exact labels choose an order. Any other label leaves out ORDER BY, and a
      // null label throws.
      switch ( sortOrder ) {
        case "Likes : high -> low":
          sortCondition = " order by item_like_count DESC";
          break;
        case "Likes : low -> high":
          sortCondition = " order by item_like_count ASC";
          break;
        case "Price : high -> low":
          sortCondition = " order by selling_price DESC";
          break;
        case "Price : low -> high":
          sortCondition = " order by selling_price ASC";
          break;
      }
      if (sortOrder.contains("Price : high -> low")) {
        sortCondition = " order by selling_price DESC";
      }
      System.out.println("select * from t_item where item_id in " + condition + sortCondition);
      PreparedStatement stmt=con.prepareStatement("select * from t_item where item_id in " + condition + sortCondition );
      // JDBC parameters start at 1, and the loop walks the same set that sized the placeholder
      // list, so each "?" gets one id; for {"4","9"} the text is "(?,?)" with the ids bound at 1
      // and 2 in the set's iteration order.
      int index = 1;
      for (String id : returnedSet) {
        stmt.setString(index++, id);
      }
      ResultSet rs=stmt.executeQuery();

      while(rs.next()){
        //rs to hashmap of hashmaps
        String itemId = rs.getString("item_id");
        String itemTitle = rs.getString("item_title");
        String selling_price = rs.getString("selling_price");
        String item_like_count = rs.getString("item_like_count");
        // A repeated item_id reuses its inner map, so the entry keeps its first position and takes
        // the later row's values.
        if(!productMap.containsKey(rs.getString("item_id"))){
          productMap.put(itemId, new LinkedHashMap<String, String>());
        }
        // Callers read the inner keys itemId, itemTitle, price and item_like_count; unlike
        // updateElasticDB, active is not copied.
        productMap.get(itemId).put("itemId", itemId);
        productMap.get(itemId).put("itemTitle", itemTitle);
        productMap.get(itemId).put("price", selling_price);
        productMap.get(itemId).put("item_like_count", item_like_count);
      }
    }catch(Exception e){
      throw new ElasticSearchException(e);
    }finally{
      try{
        // An exception from close is dropped, so it cannot replace the ElasticSearchException
        // thrown from the catch above.
        if(con != null) con.close();
      }catch(Exception ex){}
    }
    return productMap;
  }

  public static void main(String[] args) throws ElasticSearchException {
    LinkedHashMap<String, LinkedHashMap<String, String>> productMap = new LinkedHashMap<String, LinkedHashMap<String, String>>();

    HashSet<String> test = new HashSet<String>();
    ElasticSearch elasticSearch = new ElasticSearch();
    // Asks for active "yes", a title near "Chevrolet", at least 0 likes and a price from 0 to
    // 10000000, then orders the MySQL rows by likes, highest first.
    test = elasticSearch.searchData("yes", "Chevrolet", 0, 0.0, 10000000);

    MySQLSearch mysql = new MySQLSearch(test);
    productMap = mysql.getData("Likes : high -> low");
    for (String key : productMap.keySet()) {
      System.out.println(productMap.get(key));
    }
  }
}
