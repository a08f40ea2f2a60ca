/*
 * Base class for leaf objects in the GIS tree. It holds an attribute, a name, a coordinate type
 * and a parent node, and passes events, deletion and replacement up to that parent. The selection,
 * transform and edit checks all depend on three model getters that return null here. A plain leaf
 * is therefore static, and setSelected and delete do nothing until a subclass supplies models. The
 * public move and end-point methods each delegate to one protected method whose makeNew flag
 * chooses between an in-place change and a returned copy; the base forms return null.
 */
package no.welraria.giscore;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import no.welraria.geo.projection.Projection;

public abstract class GisLeaf 
implements GisLeafModel, GisText, Cloneable
{

    //Abstrakt klasse for gis-interessante noder.
	
@SuppressWarnings("rawtypes")
	private List<Action> actionList = new ArrayList<Action>();
	
	private boolean editing=false,
			confirmationNeeded=true;
	/**
	 * The value resetConfirmationStatus restores to confirmationNeeded.
	 */
	protected boolean origConfirmationNeeded=true;
	private String defaultInfoString=null;
	protected ObjectAttribute objAttr;
	protected String name;

	
private boolean canHide=true;
	
	
	protected int coordType;
	protected GisNodeModel parent;
	private ObjectEdit objEdit;
 
	protected GisLeaf(String anObjAttrStr, String aName, int aCoordType)
	{
		objAttr = new ObjectAttribute(anObjAttrStr);
		name = aName;
		coordType = aCoordType;
		// Runs while parent is still null, so the Name part holds only aName and not a dotted
		// path.
		createDefaultInfoString();
	}

	protected GisLeaf(ObjectAttribute anObjAttr, String aName, int aCoordType)
	{
		objAttr = anObjAttr;
		name = aName;
		coordType = aCoordType;
		createDefaultInfoString();
	}
	
	public GisLeaf makeObjectFromTwoPoints(ObjectAttribute anObjAttr, String aName, int aCoordType, double[] p1, double[] p2,
			EditPanel anEdPanel){
		return null;
	}

	
	public boolean isLeaf()
	{
		return true;
	}

	public int noLeafs()
	{
		return 1;
	}
	
	public String getObjectName()
	{
		return name;
	}

	public String getDisplayString()
	{
		return name;
	}

	public abstract void getMapCoordText(double[] mapCoord, Projection aProjection);

	public int getCoordType()
	{
		return coordType;
	}

	public String getInfoString()
	{
		return defaultInfoString;
	}
	
	/**
	 * For hierarchical name "roads.E6" and attribute string "A", builds "<HTML>Name : roads.E6 <P>
	 * Type : A </HTML> ". If both are null, the result is an empty string.
	 */
	private void createDefaultInfoString() {
		StringBuffer stb = new StringBuffer();
		
		if (getHieracialName() != null) {
			stb.append("<HTML>");
			stb.append("Name : ");
			stb.append(getHieracialName());
		}
		if (getObjectAttribute() != null) {
			if (stb.length() > 0) {
				stb.append(" <P> ");
			} 
			stb.append("Type : ");
			stb.append(getObjectAttribute().getAttributeString());
		}
		if (stb.length() > 0) {
				stb.append(" </HTML> ");
		}		
		defaultInfoString = stb.toString();
	}	
	

	public void setParent(GisEventListner aParent)
	{
		// Only a GisNodeModel is accepted; any other listener throws ClassCastException, which is
		// rethrown unchanged. Null clears the parent. The info string is not rebuilt here.
		try
		{
			parent = (GisNodeModel)aParent;
		}
		catch(ClassCastException cce)
		{
			throw cce;
		}
	}

	public void dispose()
	{
		// Afterwards sendUpEvent, deleteObject and replaceObject do nothing, and getRootNode
		// throws NullPointerException.
		parent = null;
		objAttr = null;
	}
	
	final protected void sendUpEvent(GisEvent anEvent)
	{
		// With no parent, the event is dropped.
		if ( parent != null )
		{
			parent.update(anEvent);
		}
	}

	protected void sendUpEvent(int eventId)
	{
		GisEvent event = new GisEvent(this,eventId);	
		sendUpEvent(event);
	}

	public boolean isSelected()
	{
		return false;
	}

	public void setSelected(boolean select)
	{
		// Acts only when a select model exists and the state would change. isSelected is false
		// here, so setSelected(false) does nothing and setSelected(true) always delegates.
		if (canSelect()) {
			SelectModel lEM = getSelectModel();
			if (lEM != null) {
				if (select != isSelected()) {
					lEM.setSelected(this, select);
				}
			}
		}
	}
	
	public boolean canMove()
	{
		return canTransform();
	}

	public void delete()
	{
		// Deletion goes through the transform model; with none, the call is a no-op.
		if (canTransform())	{
			TransformModel TM = getTransformModel();
			if (TM != null) {
				TM.delete(this);
			}
		}
	}

	public void save()
	{
	}
	
	
	
	/**
	 * Joins the names up the parent chain with dots. A leaf "E6" under a parent whose hierarchical
	 * name is "roads" gives "roads.E6"; without a parent it is just the name.
	 */
	public String getHieracialName() {
		String pt = ".";
		if (parent != null) {
			StringBuffer sb = new StringBuffer(parent.getHieracialName());
			sb.append(pt);
			sb.append(getObjectName());
			return sb.toString();
		} else{
			return  getObjectName();
		}
	}
				


	public ObjectAttribute getObjectAttribute(){
		return objAttr;
	}
	
	
	public void setObjectAttribute(ObjectAttribute anAttr){
		objAttr = anAttr;
		// Rebuilt so the Type part follows the new attribute.
		createDefaultInfoString();
	}

	public boolean hasData(){
		return false;
	}
	
	public void deleteObject(){
		// Without a parent, nothing is removed.
		if (parent != null) {
			parent.removeObject(this);	
		}
	}

	
	public void replaceObject(GisLeafModel oldObj, GisLeafModel newObj){
		if (parent != null) {
			parent.replaceObject(oldObj,newObj);	
		}
	}
	
	public void replaceObject(GisLeafModel newObj){
		if (parent != null) {
			parent.replaceObject(this,newObj);	
		}
	}

	
	
	public void setRotation(double angle){
		// not rotated in this leaf
	}
	
	public GisLeafModel setRotationAndCopy(double angle){
		return null;
	}

 	public boolean canRotate() {
		return false;
	}
	

	public CommonModel getParentNode()
	{
		return parent;
	}
	
	public GisNodeModel getRootNode(){
		// Requires a parent; a detached or disposed leaf throws NullPointerException.
		return parent.getRootNode();
	}
 
	public SelectModel getSelectModel()
	{
		return null;
	}

	public TransformModel getTransformModel()
	{
		return null;
	}

	public LineEditModel getLineEditModel()
	{
		return null;
	}

	public boolean canSelect()
	{
		return (getSelectModel() != null);
	}

	public boolean canEdit()
	{
		return (getLineEditModel() != null);		
	}

	public boolean canTransform()
	{
		return (getTransformModel() != null);
	}

	public boolean isStatic()
	{
		// True only when none of the three models is present, which is the case for this base
		// class.
		return !canTransform() && !canEdit() && !canSelect();
	}
	
	public void move(double dx, double dy, Projection aProjection)
	{
		move(dx, dy, aProjection, false);
	}
	
	public GisLeaf moveAndCopy(double dx, double dy, Projection aProjection)
	{
		return move(dx, dy, aProjection, true);
	}
	
	/**
	 * The base returns null, so moveAndCopy returns null unless a subclass overrides this.
	 */
	protected GisLeaf move(double dx, double dy, Projection aProjection, boolean makeNew)
	{
		return null;
	}

	public double[] getStartPoint(Projection aProjection){
		return null;
	}
	
	public void setEndPoint(double[] endPt,Projection aProjection){
		setEndPoint(endPt,  aProjection, false);
	}
	public GisLeaf setEndPointAndCopy(double[] endPt,  Projection aProjection){
		return setEndPoint(endPt, aProjection, true);
	}
	
	protected GisLeaf setEndPoint(double[] endPt, Projection aProjection, boolean makeNew){
		return null;
	}
	
	public void setObjectEdit(ObjectEdit aObjEd) {
		objEdit=aObjEd;
	}	

	public ObjectEdit getObjectEdit() {
		return objEdit;
	}	

	
	public EditPanel getEditPanel() {
		// to be overridden
		return null;
	}

	public void setEditing(boolean aStatus) {
		editing = aStatus;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setConfirmationNeeded(boolean aStatus) {
		confirmationNeeded=aStatus;
	}
	
	public boolean isConfirmationNeeded() {
		return confirmationNeeded;
	}

	
	public void resetConfirmationStatus() {
		confirmationNeeded = origConfirmationNeeded;
	}
	
	public void addAction(Action aAction) {
		// Duplicates, judged by equals, are ignored. getActionList returns this live list.
		if (!actionList.contains(aAction)) {
			actionList.add(aAction);
		}
		
	}

	public void removeAction(Action aAction) {
		actionList.remove(aAction);
		
	}
	
	
	public List getActionList() {
		return actionList;
	}
	
	public boolean canHide(){
		// to be overridden if no subcomponet
		return canHide;	
  }

	public void setCanHide(boolean canHide) {
		this.canHide = canHide;
	}

}
