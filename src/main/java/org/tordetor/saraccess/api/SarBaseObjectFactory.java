/*
 * Builds SAR model objects from XML template files, with the kind chosen by an integer type code.
 * createObject switches on that code; the fact, checklist and object builders each read
 * "<dir><name>.xml" from their own directory, deep-copy the file's root element into a new
 * document from the shared parser, set its "id" attribute to the given instance id, and pass that
 * element, the basis identifier and the bus name to a model constructor or parser. The class is a
 * singleton, and its parser and bus name are set once when the class loads.
 */
package org.tordetor.saraccess.api;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.model.SarObjectImpl;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.saraccess.model.SarBaseObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SarBaseObjectFactory {
    /**
     * All three XML builders share this builder to create output documents. If it cannot be
     * configured at class load, the exception is only logged and the field stays null.
     */
    static DocumentBuilder parser = null;

    static {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            parser = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Bus name passed to every object this factory builds; read from the "sara.infobus.name"
     * property, with "SARABUS" as the default.
     */
    public static final String BUSNAME = Props.getProperty("sara.infobus.name", "SARABUS");

    /**
     * Created eagerly after the parser and bus name, so getInstance always returns this one
     * instance.
     */
    private static SarBaseObjectFactory ourInstance = new SarBaseObjectFactory();

    public static SarBaseObjectFactory getInstance() {
        return ourInstance;
    }

    private SarBaseObjectFactory() {
    }

    /**
     * Type codes for createObject; any other value falls to the default branch and returns null.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_FACT = 1;
    public static final int TYPE_RESOURCE = 2;
    public static final int TYPE_CHECKLISTEL = 3;
    public static final int TYPE_OBJECT = 4;

    public SarBaseObject createObject(String name, String basisIdent, int instanceType, String instanceId) {

        switch (instanceType) {
        case TYPE_MESSAGE:
            return createMessage(name, basisIdent, instanceId);
        case TYPE_FACT:
            return createFact(name, basisIdent, instanceId);
        case TYPE_RESOURCE:
            return createSarResource(name, basisIdent, instanceId);
        case TYPE_CHECKLISTEL:
            return createCheck(name, basisIdent, instanceId);
        case TYPE_OBJECT:
            return createSarObject(name, basisIdent, instanceId);
        default:
            return null;
        }
    }

    private SarBaseObject createSarResource(String name, String basisIdent, String instanceId) {
        return null;
    }

    private SarBaseObject createSarObject(String name, String basisIdent, String instanceId) {
        SarBaseObject so = null;
        String fileName = Const.OBJECTS_DIR + name + ".xml";
        if (fileName != null) {
            Document outDoc = parser.newDocument();

            Document lObjDoc = FileUtils.getXmlDocFromFile(fileName);
            // importNode with deep=true copies the whole template tree into outDoc, so setting the
            // id changes only the copy and never the document loaded from the file.
            Element objectRoot = (Element) outDoc.importNode(lObjDoc.getDocumentElement(), true);
            objectRoot.setAttribute("id", instanceId);
            so = new SarObjectImpl(objectRoot, basisIdent, BUSNAME);
        }
        return so;
    }

    private SarBaseObject createCheck(String name, String basisIdent, String instanceId) {
        SarBaseObject so = null;
        String fileName = Const.CHECKS_DIR + name + ".xml";
        if (fileName != null) {
            Document outDoc = parser.newDocument();
            Document lObjDoc = FileUtils.getXmlDocFromFile(fileName);
            Element objectRoot = (Element) outDoc.importNode(lObjDoc.getDocumentElement(), true);
            objectRoot.setAttribute("id", instanceId);
            so = SARparse.createCheck(objectRoot, basisIdent, BUSNAME);
        }
        return so;
    }

    private SarBaseObject createMessage(String name, String basisIdent, String instanceId) {
        return null;
    }

    private SarBaseObject createFact(String name, String basisIdent, String instanceId) {
        SarBaseObject so = null;
        String fileName = Const.FACTS_DIR + name + ".xml";
        if (fileName != null) {
            Document outDoc = parser.newDocument();
            Document lObjDoc = FileUtils.getXmlDocFromFile(fileName);
            Element objectRoot = (Element) outDoc.importNode(lObjDoc.getDocumentElement(), true);
            objectRoot.setAttribute("id", instanceId);
            so = SARparse.createFact(objectRoot, basisIdent, BUSNAME);
        }
        return so;
    }

}
