/*
 * Public Serializable data holder for one position, with boxed nullable fields, including a
 * CallAppexMoney price and a CallAppexNdsType.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.models;

import java.io.Serializable;

public class CallAppexPosition implements Serializable {
  public String name;
  public String description;
  public String units;
  public Double count;
  public CallAppexMoney price;
  public Integer index;
  public CallAppexNdsType ndsType;
}
