// Stand-in for Seam 2's FormattedTextValidator: validate(FacesContext, UIComponent, Object) only.
// It accepts text whose HTML markup is well formed and safe to show in a page.
package org.jboss.seam.ui.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Validates formatted text: every tag is closed in the order it was opened (empty elements such as
 * br need no end tag), and there are no scripts, frames, embedded objects, forms, event-handler
 * attributes or script URLs.
 */
public class FormattedTextValidator implements Validator {
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern START_TAG = Pattern.compile(
        "<([a-zA-Z][a-zA-Z0-9]*)((?:\\s+[^\\s=>/\"']+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?)*)\\s*(/?)>");
    private static final Pattern END_TAG = Pattern.compile("</([a-zA-Z][a-zA-Z0-9]*)\\s*>");
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "([^\\s=>/\"']+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private static final Set<String> EMPTY_ELEMENTS = new HashSet<String>(Arrays.asList(
        "br", "hr", "img", "area", "col", "wbr"));
    private static final Set<String> UNSAFE_ELEMENTS = new HashSet<String>(Arrays.asList(
        "script", "style", "iframe", "frame", "frameset", "object", "embed", "applet", "form",
        "meta", "link", "base"));

    /**
     * @throws ValidatorException if the text's markup is malformed or unsafe
     */
    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if (value == null) {
            return;
        }
        // Seam 2's validator parses the value as Seam Text and rejects text its parser cannot
        // read; this stub never parses Seam Text. It only checks that HTML tags nest correctly and
        // that the text avoids a fixed set of elements, on* attributes and script URLs, so Seam
        // Text syntax errors pass here.
        String text = COMMENT.matcher(value.toString()).replaceAll("");
        LinkedList<String> open = new LinkedList<String>();
        int i = text.indexOf('<');
        while (i >= 0) {
            Matcher start = START_TAG.matcher(text).region(i, text.length());
            Matcher end = END_TAG.matcher(text).region(i, text.length());
            int next;
            if (start.lookingAt()) {
                String name = start.group(1).toLowerCase(Locale.ENGLISH);
                checkStartTag(name, start.group(2));
                if (start.group(3).length() == 0 && !EMPTY_ELEMENTS.contains(name)) {
                    open.addFirst(name);
                }
                next = start.end();
            } else if (end.lookingAt()) {
                String name = end.group(1).toLowerCase(Locale.ENGLISH);
                if (EMPTY_ELEMENTS.contains(name)) {
                    next = end.end();
                } else if (open.isEmpty() || !open.getFirst().equals(name)) {
                    throw invalid("End tag </" + name + "> does not close "
                        + (open.isEmpty() ? "any open tag" : "<" + open.getFirst() + ">"));
                } else {
                    open.removeFirst();
                    next = end.end();
                }
            } else if (i + 1 < text.length()
                && (Character.isLetter(text.charAt(i + 1)) || text.charAt(i + 1) == '/' || text.charAt(i + 1) == '!')) {
                throw invalid("Malformed tag at position " + i);
            } else {
                // a '<' that starts no tag is plain text
                next = i + 1;
            }
            i = text.indexOf('<', next);
        }
        if (!open.isEmpty()) {
            throw invalid("Tag <" + open.getFirst() + "> is not closed");
        }
    }

    private void checkStartTag(String name, String attributes) {
        if (UNSAFE_ELEMENTS.contains(name)) {
            throw invalid("Tag <" + name + "> is not allowed");
        }
        Matcher attribute = ATTRIBUTE.matcher(attributes);
        while (attribute.find()) {
            String attrName = attribute.group(1).toLowerCase(Locale.ENGLISH);
            String attrValue = attribute.group(2) != null ? attribute.group(2)
                : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            if (attrName.startsWith("on")) {
                throw invalid("Attribute " + attrName + " of <" + name + "> is not allowed");
            }
            if (attrValue != null) {
                String url = attrValue.replaceAll("\\s", "").toLowerCase(Locale.ENGLISH);
                if (url.startsWith("javascript:") || url.startsWith("vbscript:")) {
                    throw invalid("Script URL in attribute " + attrName + " of <" + name + "> is not allowed");
                }
            }
        }
    }

    private ValidatorException invalid(String reason) {
        return new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, reason, reason));
    }
}
