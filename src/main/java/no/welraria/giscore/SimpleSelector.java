/*
 * Forwards selection changes to a Selector under its fixed id, whatever leaf is passed.
 */
package no.welraria.giscore;

public class SimpleSelector implements SelectModel {

  private String id;

  private Selector selector;

  public SimpleSelector(String aId,Selector aSelect) {
    id = aId;
    selector = aSelect;
  }

  public void setSelected(GisLeaf gl, boolean select) {
    selector.setSelected(id,select);
  }

  public String getId() {
    return id;
  }
}
