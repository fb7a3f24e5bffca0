package com.epson.epos2.barcodescanner;

/**
 * Carries the connection value that getStatus returns. It is stored and read without checks.
 */
public
class ScannerStatusInfo {
  /**
   *connection
   */
  private int connection;


  /**
  *
  *Get connection
  *
  *@return connection
  */
  public
  int getConnection(){
    return(connection);
  }

  /**
  *
  *Set connection
  *
  *@param connection
  */
  public
  void setConnection(int connection) {
    this.connection = connection;
  }
}
