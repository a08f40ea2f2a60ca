/*
 * Event describing a change to a SAR object: the source is the affected object or the message
 * text, the parent is the object it belongs to, changeType is one of the TYPE_ codes, and an
 * optional related operation can be attached. getString turns all of this into one line of text.
 */
package org.tordetor.saraccess.api;

import java.util.EventObject;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarOperation;

public class SaraChangeEvent extends EventObject {
	
	public static final int TYPE_CHANGE = 0;
	public static final int TYPE_ADD = 1;
	public static final int TYPE_REMOVE = 2;
	public static final int TYPE_MESSAGE = 3;
	public static final int TYPE_EXCEPTION = 4;

	SarOperation sarOp = null;
	
	public SarOperation getSarOp() {
		return sarOp;
	}

	public void setSarOp(SarOperation sarOp) {
		this.sarOp = sarOp;
	}


	SarBaseObject parent = null;
	/**
	 * Stays TYPE_CHANGE when the one-argument constructor is used.
	 */
	int changeType = TYPE_CHANGE;
	
	public SaraChangeEvent(Object source) {
		super(source);
	}

	public SaraChangeEvent(Object source,SarBaseObject parent, int changeType) {
		super(source);
		this.parent = parent;
		this.changeType = changeType;
	}

	public SarBaseObject getParent() {
		return parent;
	}

	public void setParent(SarBaseObject parent) {
		this.parent = parent;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}
	
	/**
	 * TYPE_MESSAGE gives "Message :" plus the source's toString and nothing more. Other types
	 * append source details after the prefix: a SarFact adds its label, any SarBaseObject adds its
	 * id and value, and any other source adds its toString. For example, an added plain string "x"
	 * gives "Added :x". TYPE_EXCEPTION and unknown codes add no prefix.
	 */
	public String getString() {
		StringBuffer sb = new StringBuffer();
		switch (changeType) {
		case TYPE_CHANGE:
			sb.append("Changed :");
			break;
		case TYPE_ADD:
			sb.append("Added :");
			break;
		case TYPE_REMOVE:
			sb.append("Removed :");
			break;
		case TYPE_MESSAGE:
			sb.append("Message :" + source.toString());
			break;
		case TYPE_EXCEPTION:
			break;
		}
		if (changeType != TYPE_MESSAGE) {
			if (source instanceof SarBaseObject) {
				if (source instanceof SarFact) {
					sb.append(((SarFact) source).getLabel());
					sb.append(" ");
				}
				sb.append(((SarBaseObject) source).getID());
				sb.append(" value: ");
				sb.append(((SarBaseObject) source).getValueAsString());
			} else {
				sb.append(source.toString());

			}
		}
		return sb.toString();
	}

}
