package elasticsearch;

/**
 * Checked exception that wraps a failed Elasticsearch or MySQL call, or the IOException from
 * closing the client.
 */
public class ElasticSearchException extends Exception {

  public ElasticSearchException(){
    super();
  }

  public ElasticSearchException(String message, Throwable cause){
    super(message, cause);
  }

  public ElasticSearchException(String message){
    super(message);
  }

  public ElasticSearchException(Throwable cause){
    super(cause);
  }
}
