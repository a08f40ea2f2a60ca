package no.welraria.giscore;

/**
 * The attribute filters of a layer: leaves must match one of the accept filters and all of the
 * reject ones. Either may be null, which lets everything through.
 */
public class AttributeFilter
{
  /**
   * The fields keep the Accept and Reject types, so the two cannot be swapped in the constructor;
   * the getters return them as CommonFilter.
   */
  private CompositeAttributeFilter.Accept acceptFilter;
  private CompositeAttributeFilter.Reject rejectFilter;

  public AttributeFilter(CompositeAttributeFilter.Accept anAccept,
                         CompositeAttributeFilter.Reject aReject)
  {
    acceptFilter = anAccept;
    rejectFilter = aReject;
  }

  public CommonFilter getAcceptFilter()
  {
    return acceptFilter;
  }

  public CommonFilter getRejectFilter()
  {
    return rejectFilter;
  }
}
