/*
 * Flattens a tree of CommonModel objects into a list of the leaves that pass every filter, walking
 * depth first and pruning any subtree whose node is rejected. The constructor builds the whole
 * list up front through makeList and then only hands out its iterator, so objects added to the
 * tree afterwards are not seen. makeList checks the root at level 0, and processNode recurses into
 * each accepted child node one level deeper. When name filters are given, NameFilterList.keep
 * narrows them by each descended node's name before its children are checked. A null filter in any
 * role rejects nothing.
 */
package no.welraria.giscore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Class to flatten a tree with objects into the accepted leaves
 * Use as:
 *    for (Iterator it = new ObjectTreeProcess(node,comfilt,nodefilt,leaffilt,namefilters); it.hasNext();)
 *       CommonModel cm = (CommonModel) it.next();
 *
 */
public class ObjectTreeProcess implements GisIterator {

  /**
   * Leaves collected at construction, in depth-first order with children in listObjects order.
   */
  private List leafList;

  private Iterator leafIter;

  public ObjectTreeProcess(CommonModel aNode,
                           CommonFilter aComFilt,
                           CommonFilter aNodeFilt,
                           CommonFilter aLeafFilt,
                           NameFilterList aNfl) {
    leafList = makeList(aNode,aComFilt,aNodeFilt,aLeafFilt,aNfl);
    leafIter = leafList.iterator();
  }


  public boolean hasNext() {
    return leafIter.hasNext();
  }

  public Object next() {
    return leafIter.next();
  }

  /**
   * The list is read-only through this iterator.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }



  /**
   * Same walk without any name filtering.
   */
  public static List makeList(CommonModel aNode,
                              CommonFilter aComFilt,
                              CommonFilter aNodeFilt,
                              CommonFilter aLeafFilt) {
    return makeList(aNode,aComFilt,aNodeFilt,aLeafFilt,null);
  }

  /**
   * Any rejection of the root returns an empty list, and a root that is itself an accepted leaf
   * becomes the only element. The checks run in a fixed order: name filters, then the common
   * filter, then the leaf or node filter depending on the object's type.
   */
  public static List makeList(CommonModel aNode,
                              CommonFilter aComFilt,
                              CommonFilter aNodeFilt,
                              CommonFilter aLeafFilt,
                              NameFilterList aNfl) {
    List addList = new LinkedList();

    int level = 0;
    if ( aNode == null)
        return addList;
    NameFilter[] nameFilters = null;
    if ( aNfl != null) {
      nameFilters = aNfl.getFilters();
      // The root's name is tested with doNotDraw at level 0, whereas children are tested by exact
      // lookup in a per-level name set.
      if (contName(aNode,level,nameFilters))
        return addList;
    }

    if (contObject(aComFilt,aNode))
      return addList;
    if (aNode.isLeaf())  {
      if (contObject(aLeafFilt,aNode))
        return addList;
      addList.add(aNode);
    } else {
      if (contObject(aNodeFilt,aNode))
        return addList;
      if ( nameFilters != null) {
        NameFilter[] newFilter = NameFilterList.keep(aNode.getObjectName(),level,nameFilters);
        // The cast assumes every non-leaf is a GisNodeModel; any other type throws
        // ClassCastException.
        processNode(addList,(GisNodeModel)aNode,aComFilt,aNodeFilt,aLeafFilt,level+1,newFilter);
      } else {
        processNode(addList,(GisNodeModel)aNode,aComFilt,aNodeFilt,aLeafFilt,level+1,null);
      }
    }
    return addList;
  }

  /**
   * Returns true when the object should be skipped because its name is in the set. A null set
   * skips nothing.
   */
  private static final boolean contName(CommonModel aNode,
                                        Set aNameSet) {

    if (aNameSet != null) {
      String name = aNode.getObjectName();
      return aNameSet.contains(name);
    }
    return false;
  }

  private static final boolean contName(CommonModel aNode,
                                        int aLevel,
                                        NameFilter[] aNameSet) {

    if (aNameSet != null) {
      String name = aNode.getObjectName();
      return NameFilterList.doNotDraw(name,aLevel,aNameSet);
    }
    return false;
  }

  /**
   * Returns true when the object should be excluded, which happens only when a filter is present
   * and rejects it.
   */
  private static final boolean contObject(CommonFilter aComFilt,
                                          CommonModel aNode) {
    if ( (aComFilt != null) && !aComFilt.accept(aNode))
      return true;
    return false;
  }

  private static void processNode(List addList,
                                  GisNodeModel aNode,
                                  CommonFilter aComFilt,
                                  CommonFilter aNodeFilt,
                                  CommonFilter aLeafFilt,
                                  int aLevel,
                                  NameFilter[] aNameSet) {
    Iterator list = aNode.listObjects();
    Set nameSet;
    // The children's names are compared exactly against the names collected for this level.
    nameSet = NameFilterList.makeSetforLevel(aNameSet,aLevel);

    while (list.hasNext()) {
      CommonModel cm = (CommonModel) list.next();
      // Skipping a rejected node here also drops every leaf below it.
      if (contName(cm,nameSet))
        continue;
      if (contObject(aComFilt,cm))
        continue;
      if (cm.isLeaf())  {
        if (contObject(aLeafFilt,cm))
          continue;
        addList.add(cm);
      } else {
        if (contObject(aNodeFilt,cm))
          continue;
        if ( aNameSet != null) {
          NameFilter[] newFilter = NameFilterList.keep(cm.getObjectName(),aLevel,aNameSet);
          processNode(addList,(GisNodeModel)cm,aComFilt,aNodeFilt,aLeafFilt,aLevel+1,newFilter);
        } else
          processNode(addList,(GisNodeModel)cm,aComFilt,aNodeFilt,aLeafFilt,aLevel+1,null);
      }
    }
  }

  /**
   * Builds a small sample tree with a root, two group nodes and three points, then runs the walk
   * with two name filters and a ModeFilter(1) in all three filter roles. The result is discarded.
   */
  public static  void main(String[] argv) {

    GisNode root = new GisNode("ressurser", 1);
    GisNode heli = new GisNode("helikopter", 1);
    root.addObject(heli);
    GisPoint sav1 = new GisPoint(0., 0., 0., 1, "mobil.helikopter", "Saver1");
    heli.addObject(sav1);
    GisPoint sav2 = new GisPoint(0., 0., 0., 1, "mobil.helikopter", "Saver2");
    heli.addObject(sav2);
    GisNode nssr = new GisNode("redningsskøyte", 1);
    root.addObject(nssr);
    GisPoint sk1 = new GisPoint(0., 0., 0., 1, "mobil.fartøy", "MS Skomvær");
    nssr.addObject(sk1);

    NameFilterList filtList = new NameFilterList();
    NameFilter filt = new NameFilter("*.helikopter.Saver1",1);
    filtList = filtList.addNameFilter(filt);
    filt = new NameFilter("ressurser.helikopter.Saver1");
    filtList = filtList.addNameFilter(filt);
    ModeFilter draw = new ModeFilter(1);
    new ObjectTreeProcess(root,draw,draw,draw,filtList);
    return;
  }


}
