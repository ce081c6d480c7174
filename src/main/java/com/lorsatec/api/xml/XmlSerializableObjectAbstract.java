/*
 * Serializes an object to XML by reflection. Its public no-argument getters named getTag_...
 * become child elements and getAttr_... become attributes, and values that are themselves of this
 * class are written recursively. toStream builds a DOM Document in m_doc, fills the root element
 * through toNode, and writes the tree by hand through the private toString(Node, OutputStream),
 * then sets m_doc back to null. toNode uses m_doc and this instance's empty-value setting, so
 * nested objects are written with the outer object's settings. Getters are visited in method-name
 * order, and that order fixes the order of the output.
 */
package com.lorsatec.api.xml;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.ReflectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlSerializableObjectAbstract implements XmlSerializable {
    private static final String TAG = "[RC] XmlSerializableObjectAbstract";

    private static final String sf_XML_hdr_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static final String sf_elem_end_hdr = "</";

    private static final String sf_elem_begin_hdr = "<";
    private static final String sf_elem_end = ">";
    private static final String sf_attribute_prefix = "getAttr_";
    private static final String sf_tag_prefix = "getTag_";

    /**
     * Shared by all instances and loaded once. Its isInstance check decides whether a value is
     * written as nested elements or as text.
     */
    private static Class<?> xml_root = null;
    private Document m_doc = null;
    /**
     * When true, a getTag_ or getAttr_ value that is null or empty still produces an element or
     * attribute with empty text.
     */
    private boolean m_addEmptyValues = true;
    /**
     * When true, toStream writes the declaration directly before the root element, with no line
     * break between them.
     */
    private boolean m_addXmlHeader = false;

    public boolean isAddXmlHeader() {
        return this.m_addXmlHeader;
    }

    public void setAddXmlHeader(boolean addXmlHeader) {
        this.m_addXmlHeader = addXmlHeader;
    }

    public boolean isAddEmptyValues() {
        return this.m_addEmptyValues;
    }

    public void setAddEmptyValues(boolean addEmptyValues) {
        this.m_addEmptyValues = addEmptyValues;
    }

    private Document getDoc() {
        return this.m_doc;
    }

    public String toString() {
        // The bytes become text again with the platform default charset. A false result from
        // toStream is not checked, so whatever was written, possibly nothing, is returned; null
        // comes back only when toNode fails.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            toStream(stream);
            return stream.toString();
        } catch (XmlSerializationException e) {
            Logger3.error("[RC] XmlSerializableObjectAbstract", "toString():" +
                    e.toString());
        }
        return null;
    }

    public boolean toStream(OutputStream stream) throws XmlSerializationException {
        try {
            if (xml_root == null) {
                xml_root = Class.forName("com.lorsatec.api.xml.XmlSerializableObjectAbstract");
            }
        } catch (ClassNotFoundException e) {
            Logger3.error("[RC] XmlSerializableObjectAbstract", "toStream():" +
                    e.toString());
            return false;
        }
        // A null tag name ends the call with false before anything is written.
        if (getTagName() == null) {
            Logger3.error("[RC] XmlSerializableObjectAbstract", "toStream():getTagName=null");
            return false;
        }

        try {
            this.m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            Logger3.error("[RC] XmlSerializableObjectAbstract",
                    "toStream():ParserConfigurationException");
            return false;
        }

        Element rootElement = this.m_doc.createElement(getTagName());
        // A toNode failure throws, while the earlier setup failures only return false.
        if (!toNode(rootElement, this)) {
            throw new XmlSerializationException(
                    "Could not serialize object: " + getTagName());
        }

        this.m_doc.appendChild(rootElement);
        boolean result = false;
        try {
            if (isAddXmlHeader()) {
                // getBytes here and in toString encodes with the platform default charset.
                stream.write(sf_XML_hdr_UTF8.getBytes());
            }
            result = toString(rootElement, stream);
        } catch (IOException e) {
            Logger3.errorWithStack("[RC] XmlSerializableObjectAbstract",
                    "toStream():IOException", e);
        }
        this.m_doc = null;
        return result;
    }

    // Strips the accessor prefix and an optional numeric ordering part, e.g. getTag_2_Name -> Name
    private String getMethodName(String methodName) {
        // Examples: "getTag_Name" gives "Name", since it has no second underscore. "getTag_10_Id"
        // gives "Id". "getTag_0_Id" keeps "0_Id", since 0 is not positive. "getAttr_first_name"
        // throws NumberFormatException from parseInt("first"), so a second underscore must follow
        // a number.
        String name = methodName.substring(methodName.indexOf("_") + 1);
        int separator = name.indexOf("_");
        if ((separator > 0) && (Integer.parseInt(name.substring(0, separator)) > 0)) {
            name = name.substring(separator + 1);
        }
        return name;
    }

    private boolean toNode(Element element, Object object) {
        // getMethods returns public methods, inherited ones included, in no set order, so sorting
        // gives stable output. The sort compares strings, so getTag_10_X comes before getTag_2_Y,
        // and every getAttr_ method comes before every getTag_ one.
        Method[] methods = object.getClass().getMethods();
        Arrays.sort(methods, new MethodNameComparator());

        for (int i = 0; i < methods.length; i++) {
            // Only public instance methods with no parameters and one of the two prefixes are
            // serialized.
            if ((!Modifier.isStatic(methods[i].getModifiers())) &&
                    (Modifier.isPublic(methods[i].getModifiers())) &&
                    (methods[i].getGenericParameterTypes().length <= 0) &&
                    ((methods[i].getName().startsWith(sf_tag_prefix)) ||
                            (methods[i].getName().startsWith(sf_attribute_prefix)))) {
                Class returnType = methods[i].getReturnType();
                // Multi-dimensional arrays cannot be serialized
                if (returnType.getName().startsWith("[[")) {
                    return false;
                }
                // Array class names begin with "[" and object arrays with "[L". For example, int[]
                // is "[I", and such a getter produces no output at all.
                boolean isArray = returnType.getName().startsWith("[");
                boolean isObjectArray = returnType.getName().startsWith("[L");
                // Arrays of primitives are skipped
                if ((!isArray) || (isObjectArray)) {
                    String elementName = getMethodName(methods[i].getName());
                    // Fallback tag for array items without their own tag name:
                    // "[Ljava.lang.String;" gives "String".
                    String typeName = returnType.getName()
                            .substring(returnType.getName().lastIndexOf(".") + 1)
                            .replace(";", "");
                    try {
                        if (isArray) {
                            // Whatever the prefix, an array getter gives a wrapper element with
                            // one element per item. A null array gives an empty wrapper.
                            Object[] items = (Object[]) methods[i].invoke(object, (Object[]) null);
                            Element listElement = getDoc().createElement(elementName);
                            element.appendChild(listElement);
                            for (int k = 0; items != null && k < items.length; k++) {
                                Object item = items[k];
                                // A null item logs an error inside getTagName, then falls back to
                                // the type name with empty text.
                                String itemTagName = getTagName(item);
                                Element itemElement = getDoc()
                                        .createElement(itemTagName == null ? typeName : itemTagName);
                                if ((item != null) &&
                                        (xml_root.isInstance(item))) {
                                    if (!toNode(itemElement, item)) {
                                        return false;
                                    }
                                } else {
                                    String text;
                                    if (item == null) {
                                        text = "";
                                    } else {
                                        text = item.toString();
                                        Class<?> itemClass = item.getClass();
                                        if (text != null && itemClass != null && itemClass.getName() != null)
                                            if ("java.lang.Boolean".equalsIgnoreCase(itemClass.getName())) {
                                                if ("true".equalsIgnoreCase(text)) {
                                                    text = "1";
                                                } else {
                                                    text = "0";
                                                }
                                            }
                                    }
                                    // Array items are written even when empty, regardless of
                                    // isAddEmptyValues.
                                    itemElement.appendChild(getDoc().createTextNode(text));
                                }
                                listElement.appendChild(itemElement);
                            }
                            element.appendChild(listElement);
                        } else {
                            Object value = methods[i].invoke(object, (Object[]) null);
                            // A nested serializable value always becomes a child element, even
                            // from a getAttr_ getter. It is named by its own getTagName, or else
                            // by the getter's name.
                            if ((value != null) &&
                                    (xml_root.isInstance(value))) {
                                String childTagName = getTagName(value);
                                Element childElement = getDoc()
                                        .createElement(childTagName == null ? elementName : childTagName);
                                element.appendChild(childElement);
                                if (!toNode(childElement, value)) {
                                    return false;
                                }
                            } else {
                                String text;
                                if (value == null) {
                                    text = "";
                                } else {
                                    text = value.toString();
                                    Class<?> valueClass = value.getClass();
                                    if (text != null && valueClass != null && valueClass.getName() != null)
                                        if ("java.lang.Boolean".equalsIgnoreCase(valueClass.getName())) {
                                            if ("true".equalsIgnoreCase(text))
                                                text = "1";
                                            else {
                                                text = "0";
                                            }
                                        }
                                }
                                // Only plain values are split by prefix: getTag_ gives a child
                                // element, and getAttr_ gives an attribute on the current element.
                                if (methods[i].getName().startsWith(sf_tag_prefix)) {
                                    if ((this.isAddEmptyValues()) ||
                                            (text.length() > 0)) {
                                        Element valueElement = getDoc().createElement(elementName);
                                        valueElement.appendChild(
                                                getDoc().createTextNode(text));
                                        element.appendChild(valueElement);
                                    }
                                } else {
                                    if (!methods[i].getName().startsWith(sf_attribute_prefix))
                                        continue;
                                    if ((this.isAddEmptyValues()) ||
                                            (text.length() > 0)) {
                                        element.setAttribute(elementName, text);
                                    }
                                }
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // InvocationTargetException wraps anything a getter throws. Any failure
                        // here stops the whole serialization with false.
                        Logger3.errorWithStack(
                                "[RC] XmlSerializableObjectAbstract",
                                "toNode():IllegalArgumentException()",
                                e);
                        return false;
                    } catch (IllegalAccessException e) {
                        Logger3.errorWithStack("[RC] XmlSerializableObjectAbstract",
                                "toNode():IllegalAccessException()",
                                e);
                        return false;
                    } catch (InvocationTargetException e) {
                        Logger3.errorWithStack(
                                "[RC] XmlSerializableObjectAbstract",
                                "toNode():InvocationTargetException()",
                                e);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean toString(Node node, OutputStream stream) {
        // Type 1 is ELEMENT_NODE, and other nodes are skipped here. Text is written only when it
        // is an element's sole child (type 3, TEXT_NODE).
        if (node.getNodeType() != 1) {
            return true;
        }
        Element element = (Element) node;
        NamedNodeMap attributes = element.getAttributes();
        try {
            stream.write(sf_elem_begin_hdr.getBytes());
            // Tag and attribute names are written as they are; only values and text pass through
            // decodeSpecXmlChars.
            stream.write(element.getTagName().getBytes());

            if (attributes.getLength() > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Each attribute gets a space on both sides, for example <Item id="5" >.
                    builder
                            .append(" ")
                            .append(attributes.item(i).getNodeName())
                            .append("=\"")
                            .append(decodeSpecXmlChars(
                                    attributes.item(i).getNodeValue()))
                            .append("\" ");
                }
                String attributesText = builder.toString();
                if (attributesText.length() > 0) {
                    stream.write(attributesText.getBytes());
                }
            }

            // An element with no children still gets a separate end tag, such as <Name></Name>,
            // never a self-closing one.
            stream.write(sf_elem_end.getBytes());
            NodeList children = node.getChildNodes();
            if ((children.getLength() == 1) && (children.item(0).getNodeType() == 3)) {
                stream.write(
                        decodeSpecXmlChars(
                                children.item(0)
                                        .getNodeValue()).getBytes());
            } else {
                for (int j = 0; j < children.getLength(); j++) {
                    // A failure deep in the tree returns false at each level, and bytes already
                    // written stay in the stream.
                    if (!toString(children.item(j), stream)) {
                        Logger3.error("[RC] XmlSerializableObjectAbstract",
                                "toString():toString()");
                        return false;
                    }
                }
            }

            stream.write(sf_elem_end_hdr.getBytes());
            stream.write(element.getTagName().getBytes());
            stream.write(sf_elem_end.getBytes());
        } catch (IOException e) {
            Logger3.errorWithStack("[RC] XmlSerializableObjectAbstract",
                    "toString():IOException", e);
            return false;
        }
        return true;
    }

    private String getTagName(Object object) {
        if (object == null) {
            Logger3.error("[RC] XmlSerializableObjectAbstract",
                    "getTagName():object=null");
            return null;
        }
        // Finds getTagName through ReflectionUtils.findMethod and calls it. Every failure is
        // logged and gives null, so callers fall back to the getter or type name.
        Class objectClass = object.getClass();
        try {
            Method method = ReflectionUtils.findMethod(objectClass, "getTagName");
            try {
                return (String) method.invoke(object, (Object[]) null);
            } catch (IllegalArgumentException e) {
                Logger3.errorWithStack(
                        "[RC] XmlSerializableObjectAbstract",
                        "getTagName():IllegalArgumentException()",
                        e);
            } catch (IllegalAccessException e) {
                Logger3.errorWithStack("[RC] XmlSerializableObjectAbstract",
                        "getTagName():IllegalAccessException()",
                        e);
            } catch (InvocationTargetException e) {
                Logger3.errorWithStack(
                        "[RC] XmlSerializableObjectAbstract",
                        "getTagName():InvocationTargetException()",
                        e);
            }
        } catch (SecurityException e) {
            Logger3.errorWithStack("[RC] XmlSerializableObjectAbstract",
                    "getTagName():SecurityException()", e);
        } catch (NoSuchMethodException e) {
            Logger3.errorWithStack("[RC] XmlSerializableObjectAbstract",
                    "getTagName():NoSuchMethodException()",
                    e);
        }
        return null;
    }

    /**
     * Escapes the five XML special characters. & must be replaced first, or "&lt;" would become
     * "&amp;lt;". Example: a<b gives a&lt;b.
     */
    private String decodeSpecXmlChars(String text) {
        // replaceAll treats its first argument as a regular expression, but none of these five
        // characters is special there.
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").
                replaceAll(">", "&gt;").replaceAll("\"", "&quot;").
                replaceAll("'", "&#39;");
    }

    /**
     * Orders methods by name alone, using String.compareTo, so uppercase letters sort before
     * lowercase.
     */
    private class MethodNameComparator implements Comparator {
        private MethodNameComparator() {
        }

        public int compare(Object first, Object second) {
            return compareByName((Method) first, (Method) second);
        }

        public int compareByName(Method first, Method second) {
            return first.getName().compareTo(second.getName());
        }
    }
}
