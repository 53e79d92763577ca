/*
 * Builds a flat, document-ordered list of TreeNode elements from XML-like text. Each new element
 * is linked under the nearest still-open earlier element, and getRoot returns the first element
 * parsed. parse buffers the whole input into a byte array for parseStream, which strips '#' line
 * comments and block comments before passing characters to handleChar; feed passes a string to
 * handleChar without that stripping. handleChar switches the shared currentBuffer between tagName
 * and textBuffer at '<' and '>', and each '<' first flushes pending text as the label of the
 * newest open element. elements is never cleared, so successive parse or feed calls on one
 * instance keep adding to the same list.
 */
package com.ixnelix.tourweaver.util;

import com.ixnelix.tourweaver.widget.InteractivePanel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class XmlParser
{
    Vector elements;
    StringBuffer tagName;
    StringBuffer textBuffer;
    StringBuffer currentBuffer;
    /**
     * Set at the first '<' and never cleared; characters before it are dropped, and after it every
     * ordinary character goes to whichever buffer is current.
     */
    boolean inTag;
    /**
     * Set by closeElement; parseStream stops reading once it is true, but feed and handleChar do
     * not check it.
     */
    boolean inScript;

    public XmlParser()
    {
        elements = new Vector();
        tagName = new StringBuffer();
        textBuffer = new StringBuffer();
        currentBuffer = null;
        inTag = false;
        inScript = false;
    }

    /**
     * Consumes characters up to and including the newline, or until end of stream.
     */
    private void skipLine(InputStream in)
        throws IOException
    {
        for(int c = in.read(); c != '\n' && c != -1; c = in.read());
    }

    private String unescape(char chars[], int offset, int length, char out[])
    {
        // Too small an output array is replaced by one twice the input length, capped at
        // Integer.MAX_VALUE when the doubling overflows.
        if(out.length < length)
        {
            int size = length * 2;
            if(size < 0)
                size = Integer.MAX_VALUE;
            out = new char[size];
        }
        int count = 0;
        int end = offset + length;
        while(offset < end) 
        {
            char c = chars[offset++];
            // A backslash that is the last character is copied through literally.
            if(c == '\\' && offset < end)
            {
                c = chars[offset++];
                if(c == 'u')
                {
                    int value = 0;
                    int digits = 0;
                    do
                    {
                        if(digits >= 4)
                            break;
                        c = chars[offset++];
                        switch(c)
                        {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            value = (value << 4) + c - '0';
                            break;

                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            value = (value << 4) + 10 + c - 'a';
                            break;

                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            value = (value << 4) + 10 + c - 'A';
                            break;

                        default:
                            throw new IllegalArgumentException(decodedStrings[0]);
                        }
                        digits++;
                    } while(true);
                    c = (char)value;
                } else
                {
                    // Only t, r, n and f are mapped; any other escaped character stands for
                    // itself, so a doubled backslash yields one backslash.
                    if(c == 't')
                        c = '\t';
                    else
                    if(c == 'r')
                        c = '\r';
                    else
                    if(c == 'n')
                        c = '\n';
                    else
                    if(c == 'f')
                        c = '\f';
                }
            }
            out[count++] = c;
        }
        return new String(out, 0, count);
    }

    /**
     * Slides a two-character window until it sees '*' followed by '/' or hits end of stream,
     * consuming the closing pair.
     */
    private void skipBlockComment(InputStream in)
        throws IOException
    {
        int c = in.read();
        int next = in.read();
        do
        {
            if(c == '*' && next == '/')
                return;
            c = next;
            next = in.read();
        } while(c != -1 && next != -1);
    }

    public TreeNode getRoot()
    {
        return elements.size() != 0 ? (TreeNode)elements.elementAt(0) : null;
    }

    public void parse(InputStream inputstream)
        throws IOException
    {
        BufferedInputStream in = new BufferedInputStream(inputstream);
        // Starts at 40960 bytes and reads in 10240-byte chunks; after four full chunks length is
        // 40960, leaving less than one chunk free, so the array grows to 51200.
        byte data[] = new byte[0xa000];
        int length = 0;
        int read;
        while((read = in.read(data, length, 10240)) != -1)
        {
            length += read;
            if(length + 10240 <= data.length)
                continue;
            byte grown[] = new byte[length + 10240];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }

        // Trimming keeps the unused zero bytes at the end of the array out of the
        // ByteArrayInputStream.
        if(length < data.length)
        {
            byte trimmed[] = new byte[length];
            System.arraycopy(data, 0, trimmed, 0, length);
            data = trimmed;
        }
        parseStream(new ByteArrayInputStream(data));
        if(InteractivePanel.active)
        {
            ImageUtil.guard++;
        }
    }

    public void parseStream(InputStream inputstream)
        throws IOException
    {
        BufferedInputStream in = new BufferedInputStream(inputstream);
        // Stops at end of stream or as soon as closeElement sets inScript.
        for(int c = in.read(); c != -1 && !inScript; c = in.read())
        {
            if(c == '#')
                skipLine(in);
            else
            if(c == '\\')
            {
                // The backslash bypasses handleChar, and the escaped character is handled normally
                // on the next pass, so the pair reaches unescape intact in flushText.
                if(inTag && currentBuffer != null)
                    currentBuffer.append((char)c);
            } else
            if(c == '/')
            {
                int next;
                // A '/' not followed by '*' is kept together with the next character, which is how
                // closing and self-closing tags get through; before the first '<' both are
                // dropped.
                switch(next = in.read())
                {
                case '*':
                    skipBlockComment(in);
                    break;

                default:
                    if(inTag && currentBuffer != null)
                    {
                        currentBuffer.append((char)c);
                        handleChar((char)next);
                    }
                    break;
                }
            } else
            {
                handleChar((char)c);
            }
        }

    }

    /**
     * A null string is ignored.
     */
    public void feed(String text)
    {
        if(text == null)
            return;
        char chars[] = text.toCharArray();
        for(int i = 0; i < chars.length; i++)
            handleChar(chars[i]);

    }

    /**
     * Replaces the matching field with a fresh buffer, but currentBuffer keeps pointing at the old
     * one until handleChar reassigns it at the next '<' or '>'; any other buffer is left alone.
     */
    public void resetBuffer(StringBuffer buffer)
    {
        if(buffer == tagName)
            tagName = new StringBuffer();
        else
        if(buffer == textBuffer)
            textBuffer = new StringBuffer();
    }

    private void handleChar(char c)
    {
        switch(c)
        {
        case '<':
            // flushText must run before currentBuffer switches to tagName, so that the pending
            // text is still the current buffer.
            inTag = true;
            flushText();
            currentBuffer = tagName;
            break;

        case '>':
            handleTagEnd();
            currentBuffer = textBuffer;
            break;

        default:
            if(inTag)
                currentBuffer.append(c);
            break;
        }
    }

    private void flushText()
    {
        // currentBuffer is null until the first '<'; text that is only whitespace returns early
        // and leaves its buffer unreset.
        if(currentBuffer == null)
            return;
        String text = currentBuffer.toString().trim();
        if(text.equals(""))
            return;
        int count = elements.size();
        // Scans from the newest element and labels the first one still open; if none is open, the
        // text is discarded but the buffer is still reset.
        for(int i = count - 1; i >= 0; i--)
        {
            TreeNode element = (TreeNode)elements.elementAt(i);
            if(!element.isClosed())
            {
                char chars[] = new char[currentBuffer.length()];
                currentBuffer.getChars(0, chars.length, chars, 0);
                // The untrimmed buffer content is unescaped first, and the result is trimmed
                // afterwards.
                String label = unescape(chars, 0, chars.length, new char[chars.length]).trim();
                element.setLabel(label);
                break;
            }
        }

        resetBuffer(currentBuffer);
    }

    private void handleTagEnd()
    {
        int first = 0;
        int length = currentBuffer.length();
        if(length > 0)
        {
            first = currentBuffer.charAt(0);
        } else
        {
            // An empty tag such as "<>" prints decodedStrings[1] and creates no element.
            System.out.println(decodedStrings[1]);
            return;
        }
        switch(first)
        {
        case '/':
            closeElement();
            break;

        // Tags starting with '?' are discarded.
        case '?':
            resetBuffer(currentBuffer);
            break;

        default:
            openElement();
            break;
        }
    }

    private TreeNode findOpenElement(TreeNode element)
    {
        for(; element != null; element = element.getParent())
            if(!element.isClosed())
                return element;

        return null;
    }

    private void openElement()
    {
        String tag = currentBuffer.toString().trim();
        // A trailing '/' marks a self-closing tag, so "br/" becomes a closed element named "br";
        // the name is the whole trimmed tag text.
        TreeNode element = new TreeNode(tag.endsWith("/") ? tag.substring(0, tag.length() - 1).trim() : tag);
        element.setClosed(tag.endsWith("/"));
        int count = elements.size();
        if(count != 0)
        {
            TreeNode parent = (TreeNode)elements.elementAt(count - 1);
            // Walks up from the newest element to the nearest open one; for "<a><b/><c>", c's
            // search starts at the closed b, moves to its parent a, and attaches c there.
            parent = findOpenElement(parent);
            if(parent != null)
                parent.addChild(element);
        }
        // An element with no open ancestor is still added, unattached.
        elements.addElement(element);
        resetBuffer(currentBuffer);
    }

    private TreeNode findElementByName(String name)
    {
        if(name == null)
            return null;
        // Takes the newest open element with that exact name, so nested same-name elements close
        // innermost first; a close tag that matches nothing is ignored.
        for(int i = elements.size() - 1; i >= 0; i--)
        {
            TreeNode element = (TreeNode)elements.elementAt(i);
            String elementName = element.getName();
            if(elementName != null && elementName.equals(name) && !element.isClosed())
                return element;
        }

        return null;
    }

    private void closeElement()
    {
        // substring(1) drops the leading '/'.
        String name = currentBuffer.toString().trim().substring(1);
        TreeNode element = findElementByName(name);
        if(element != null)
        {
            element.setClosed(true);
            // A closed element whose lowercased name equals decodedStrings[2] sets inScript,
            // ending parseStream.
            if(element.getName() != null && element.getName().toLowerCase().equals(decodedStrings[2]))
                inScript = true;
        }
        resetBuffer(currentBuffer);
    }

    private static String decodedStrings[];

    // string table, XOR-decoded at class load
    static 
    {
        // Each character is XORed with a key chosen by its index modulo 5, and all three entries
        // are built the same way.
        char ac[] = "".toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int j;
            switch(i % 5)
            {
            case 0:
                j = 43;
                break;
            case 1:
                j = 30;
                break;
            case 2:
                j = 75;
                break;
            case 3:
                j = 21;
                break;
            default:
                j = 61;
                break;
            }
            char c = ac[i];
            c ^= j;
            ac[i] = c;
        }

        String as1[] = new String[3];
        as1[0] = new String(ac).intern();
        char ac1[] = "".toCharArray();
        for(int k = 0; k < ac1.length; k++)
        {
            int l;
            switch(k % 5)
            {
            case 0:
                l = 43;
                break;
            case 1:
                l = 30;
                break;
            case 2:
                l = 75;
                break;
            case 3:
                l = 21;
                break;
            default:
                l = 61;
                break;
            }
            char c1 = ac1[k];
            c1 ^= l;
            ac1[k] = c1;
        }

        as1[1] = new String(ac1).intern();
        char ac2[] = "".toCharArray();
        for(int i1 = 0; i1 < ac2.length; i1++)
        {
            int j1;
            switch(i1 % 5)
            {
            case 0:
                j1 = 43;
                break;
            case 1:
                j1 = 30;
                break;
            case 2:
                j1 = 75;
                break;
            case 3:
                j1 = 21;
                break;
            default:
                j1 = 61;
                break;
            }
            char c2 = ac2[i1];
            c2 ^= j1;
            ac2[i1] = c2;
        }

        as1[2] = new String(ac2).intern();
        decodedStrings = as1;
    }
}
