package elasticsearch;

/**
 * Checked exception that wraps the IOException from closing the client.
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
