package no.welraria.hrs.sar.model;

import java.util.Calendar;
import java.util.List;

import no.welraria.hrs.sar.tools.IDHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The operation type fact. Choosing another type here also asks the factory (65551) for the
 * facts and checklist of the new type, which come back to all as a new_op_type document.
 */
public class FactComboOpType extends FactCombo {

	public FactComboOpType(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, List aList, int aSelectedItem) {
		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion, aList, aSelectedItem);
	}

	public void setSelectedValue(int aSelection) {
		// Compared before the super call, because afterwards the selection always equals
		// aSelection. Choosing the type already selected sends nothing to the factory.
		boolean lNewType = aSelection != getSelectedIndex();
		super.setSelectedValue(aSelection);
		if (lNewType) {
			requestNewOperationType(aSelection);
		}
	}

	public void setSelectedValue(int aSelection, long aTime, String aComment) {
		boolean lNewType = aSelection != getSelectedIndex();
		super.setSelectedValue(aSelection, aTime, aComment);
		if (lNewType) {
			requestNewOperationType(aSelection);
		}
	}

	/**
	 * Sends the id of the operation and the chosen type to the factory.
	 */
	private void requestNewOperationType(int aSelection) {
		// A combo not yet attached to a controller only changes its own selection.
		if (hasOwner()) {
			String lOpId = getIdOfRelatedOperation();
			Document doc = getOwner().getDocumentBuilder().newDocument();
			Element rt = doc.createElement("new_op_type");
			rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
			rt.setAttribute("id", lOpId);
			// aSelection must be a valid index in the choice list, and the entry must be a String.
			rt.setAttribute("op_type", (String) getChoiceList().get(aSelection));
			doc.appendChild(rt);
			// Sent in the name of the operation, to the location that IDHelper derives from the
			// operation id.
			getOwner().send(65551, lOpId, "FACTORY", doc, IDHelper.getLocationOfOperation(lOpId));
		}
	}
}
