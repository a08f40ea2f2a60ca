package no.welraria.giscore;

/**
 * The type of a map object as a dotted name, such as "vei.riks.tunnel", with the int code an
 * AttributeCodeMapping gives it (0 until a mapping has set one).
 */
public class ObjectAttribute
{
  private String attributeString;
  private String[] attributeArray;
  private int attributeCode;

  public ObjectAttribute(String anAttr)
  {
    attributeString = anAttr;
    // The split is on a literal dot; a name without dots gives a one-part array.
    attributeArray = anAttr.split("\\.");
  }

  public String getAttributeString()
  {
    return attributeString;
  }

  /**
   * The parts of the name, one per level; "vei.riks" gives {"vei", "riks"}.
   */
  public String[] getAttributeArray()
  {
    // This is the stored array itself, so changing its elements changes this attribute.
    return attributeArray;
  }

  public int getAttributeCode()
  {
    return attributeCode;
  }

  public void setAttributeCode(int aCode)
  {
    attributeCode = aCode;
  }
}
