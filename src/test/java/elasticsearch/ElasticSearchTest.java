/*
 * Integration tests that drive ElasticSearch and MySQLSearch against a live t_item table, reached
 * through the db.url system property, and a live search index. Each test seeds data through
 * product or direct inserts and records every id in ids, and cleanUp then removes those ids from
 * both the table and the index after each test. Checks on updates and deletes poll through
 * eventually, because those changes may not show in searches at once. Tests of the main methods
 * capture System.out and always restore it.
 */
package elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

/**
 * Runs each job against the Elasticsearch and MariaDB servers that start-servers.sh starts.
 */
public class ElasticSearchTest {

  private final ElasticSearch elasticSearch = new ElasticSearch();
  /**
   * Collects every id a test creates, including ones written only to the index, so cleanUp can
   * remove them all.
   */
  private final List<String> ids = new ArrayList<String>();

  private Connection connect() throws Exception {
    return DriverManager.getConnection(System.getProperty("db.url"), "dbuser", "DB_PASSWORD_PLACEHOLDER");
  }

  //Adds a t_item row and, if index is set, indexes the same product
  private void product(String id, String title, double price, int likes, boolean index) throws Exception {
    // "replace into" overwrites a row left over from an earlier run with the same item_id instead
    // of failing on a duplicate key.
    try (Connection con = connect(); PreparedStatement stmt = con.prepareStatement(
        "replace into t_item (item_id, item_title, selling_price, item_like_count, active) values (?, ?, ?, ?, 'yes')")) {
      stmt.setString(1, id);
      stmt.setString(2, title);
      stmt.setDouble(3, price);
      stmt.setInt(4, likes);
      stmt.executeUpdate();
    }
    // The id is recorded even when index is false, so cleanUp also calls deleteData for rows that
    // were never indexed.
    ids.add(id);
    if (index) {
      elasticSearch.insertData(id, "yes", title, likes, price);
    }
  }

  @After
  public void cleanUp() throws Exception {
    try (Connection con = connect(); PreparedStatement stmt = con.prepareStatement("delete from t_item where item_id = ?")) {
      for (String id : ids) {
        stmt.setString(1, id);
        stmt.executeUpdate();
        elasticSearch.deleteData(id);
      }
    }
  }

  //Waits a bounded time for the index to refresh after an update or delete
  private boolean eventually(Callable<Boolean> check) throws Exception {
    // Makes at most 50 failed checks 200 ms apart (about 10 seconds) and then returns one final
    // check, so the check runs up to 51 times.
    for (int i = 0; i < 50 && !check.call(); i++) {
      Thread.sleep(200);
    }
    return check.call();
  }

  @Test
  public void elasticSearchMainPrintsTheRowItIndexes() throws Exception {
    product("1", "Chevrolet", 80, 20, false);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      ElasticSearch.main(new String[0]);
    } finally {
      // Restoring in finally keeps later output visible even if main throws.
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("{itemId=1, itemTitle=Chevrolet, price=80, item_like_count=20}"));
  }

  @Test
  public void mySQLSearchMainPrintsMostLikedFirst() throws Exception {
    product("m-1", "Chevrolet", 10, 5, true);
    product("m-2", "Chevrolet", 10, 50, true);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      MySQLSearch.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // m-2 has 50 likes and m-1 has 5, so m-2 must print first. If m-1 is missing, indexOf gives -1
    // and the comparison fails.
    int first = printed.toString().indexOf("itemId=m-2");
    assertTrue(first >= 0 && first < printed.toString().indexOf("itemId=m-1"));
  }

  @Test
  public void insertedProductIsFoundAtOnce() throws Exception {
    product("t-insert", "Tractor", 10, 1, true);
    // No polling here: a fresh insert must be searchable straight away.
    assertTrue(elasticSearch.searchData("yes", "Tractor", 0, 0, 1000).contains("t-insert"));
  }

  @Test
  public void productsInsertedTogetherAreAllFound() throws Exception {
    List<Callable<Void>> inserts = new ArrayList<Callable<Void>>();
    for (int i = 0; i < 12; i++) {
      String id = "c-" + i;
      // Ids are recorded before any insert runs, so cleanup covers them even if an insert fails.
      ids.add(id);
      inserts.add(() -> {
        new ElasticSearch().insertData(id, "yes", "Lorry", 1, 10);
        return null;
      });
    }
    // One thread per insert lets all 12 run at once. Calling get on each future rethrows any
    // insert's exception.
    ExecutorService pool = Executors.newFixedThreadPool(inserts.size());
    try {
      for (Future<Void> insert : pool.invokeAll(inserts)) {
        insert.get();
      }
    } finally {
      pool.shutdown();
    }
    // Set equality also rules out stray Lorry hits beyond the 12 ids.
    assertEquals(new HashSet<String>(ids), elasticSearch.searchData("yes", "Lorry", 0, 0, 1000));
  }

  @Test
  public void updatedValuesAreMatched() throws Exception {
    product("t-update", "Bicycle", 10, 1, true);
    // The argument order here (title, then status, then likes, then price) differs from
    // insertData's.
    elasticSearch.updateData("t-update", "Scooter", "yes", 7, 30);
    assertTrue(eventually(() -> elasticSearch.searchData("yes", "Scooter", 7, 30, 30).contains("t-update")));
  }

  @Test
  public void deletedProductIsNotFound() throws Exception {
    product("t-delete", "Sailboat", 10, 1, true);
    elasticSearch.deleteData("t-delete");
    assertTrue(eventually(() -> !elasticSearch.searchData("yes", "Sailboat", 0, 0, 1000).contains("t-delete")));
  }

  @Test
  public void searchMatchesFuzzyTitlePriceRangeAndMinimumLikes() throws Exception {
    product("s-low", "Motorbike", 100, 10, true);
    product("s-high", "Motorbike", 200, 50, true);
    // 99.5 and 200.5 lie just outside the 100 to 200 price range. The 9 likes of s-unliked fall
    // below the minimum of 10.
    product("s-cheap", "Motorbike", 99.5, 50, true);
    product("s-dear", "Motorbike", 200.5, 50, true);
    product("s-unliked", "Motorbike", 150, 9, true);
    // s-inactive exists only in the index, with status "no", so it is added to ids by hand.
    ids.add("s-inactive");
    elasticSearch.insertData("s-inactive", "no", "Motorbike", 50, 150);
    // The misspelled "Motorbke" requires fuzzy title matching. Only s-low (100, 10 likes) and
    // s-high (200, 50 likes) meet every bound, which shows the bounds are inclusive.
    assertEquals(new HashSet<String>(Arrays.asList("s-low", "s-high")),
        elasticSearch.searchData("yes", "Motorbke", 10, 100, 200));
  }

  @Test
  public void exportedRowsFollowTheSortLabel() throws Exception {
    product("e-1", "Caravan", 100, 9, true);
    product("e-2", "Caravan", 300, 5, true);
    // The result's key order must follow the sort label: e-2 at 300 comes before e-1 at 100.
    assertEquals(Arrays.asList("e-2", "e-1"), new ArrayList<String>(
        elasticSearch.searchExportData("yes", "Caravan", 0, 0, 1000, "Price : high -> low").keySet()));
  }

  @Test
  public void tableRowsBecomeSearchable() throws Exception {
    product("u-1", "Minivan", 42, 7, false);
    elasticSearch.updateElasticDB();
    assertTrue(elasticSearch.searchData("yes", "Minivan", 7, 42, 42).contains("u-1"));
  }

  @Test
  public void getDataOrdersRowsByEachLabel() throws Exception {
    product("g-1", "Wagon", 3, 2, false);
    product("g-2", "Wagon", 1, 3, false);
    product("g-3", "Wagon", 2, 1, false);
    MySQLSearch mysql = new MySQLSearch(new HashSet<String>(ids));
    // Given g-1 (price 3, likes 2), g-2 (1, 3) and g-3 (2, 1), each row lists a label followed by
    // the expected key order.
    String[][] orders = {
        {"Likes : high -> low", "g-2", "g-1", "g-3"},
        {"Likes : low -> high", "g-3", "g-1", "g-2"},
        {"Price : high -> low", "g-1", "g-3", "g-2"},
        {"Price : low -> high", "g-2", "g-3", "g-1"}};
    for (String[] order : orders) {
      assertEquals(order[0], Arrays.asList(order).subList(1, 4), new ArrayList<String>(mysql.getData(order[0]).keySet()));
    }
    // Only membership is checked for "Newest", not the order.
    assertEquals(new HashSet<String>(ids), mysql.getData("Newest").keySet());
    assertNull(new MySQLSearch(null).getData("Likes : high -> low"));
    assertTrue(new MySQLSearch(new HashSet<String>()).getData("Likes : high -> low").isEmpty());
  }

  private int connections() throws Exception {
    // The second column of this status row is the server's count of open connections, including
    // the one this query opens.
    try (Connection con = connect(); ResultSet rs = con.createStatement().executeQuery("show status like 'Threads_connected'")) {
      rs.next();
      return rs.getInt(2);
    }
  }

  @Test
  public void failedLookupIsReportedAndClosesItsConnection() throws Exception {
    int before = connections();
    try {
      new MySQLSearch(new HashSet<String>(Arrays.asList("g-1"))).getData(null);
      fail("no exception");
    } catch (ElasticSearchException e) {
      // getData with a null label must throw ElasticSearchException, and the connection count must
      // then fall back to its earlier level.
      assertTrue(eventually(() -> connections() <= before));
    }
  }
}
