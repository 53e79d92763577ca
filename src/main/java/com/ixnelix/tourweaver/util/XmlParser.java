package com.ixnelix.tourweaver.util;

import com.ixnelix.tourweaver.widget.InteractivePanel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class XmlParser
{
    Vector roots;
    StringBuffer tagName;
    StringBuffer textBuffer;
    StringBuffer currentBuffer;
    boolean inTag;
    boolean inScript;

    public XmlParser()
    {
        roots = new Vector();
        tagName = new StringBuffer();
        textBuffer = new StringBuffer();
        currentBuffer = null;
        inTag = false;
        inScript = false;
    }

    private void skipLine(InputStream inputstream)
        throws IOException
    {
        for(int i = inputstream.read(); i != 10 && i != -1; i = inputstream.read());
    }

    private String unescape(char ac[], int i, int j, char ac1[])
    {
        if(ac1.length < j)
        {
            int k = j * 2;
            if(k < 0)
                k = 0x7fffffff;
            ac1 = new char[k];
        }
        int l = 0;
        int end = i + j;
        while(i < end) 
        {
            char c = ac[i++];
            if(c == '\\' && i < end)
            {
                c = ac[i++];
                if(c == 'u')
                {
                    int i1 = 0;
                    int j1 = 0;
                    do
                    {
                        if(j1 >= 4)
                            break;
                        c = ac[i++];
                        switch(c)
                        {
                        case 48: // '0'
                        case 49: // '1'
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 53: // '5'
                        case 54: // '6'
                        case 55: // '7'
                        case 56: // '8'
                        case 57: // '9'
                            i1 = (i1 << 4) + c - 48;
                            break;

                        case 97: // 'a'
                        case 98: // 'b'
                        case 99: // 'c'
                        case 100: // 'd'
                        case 101: // 'e'
                        case 102: // 'f'
                            i1 = (i1 << 4) + 10 + c - 97;
                            break;

                        case 65: // 'A'
                        case 66: // 'B'
                        case 67: // 'C'
                        case 68: // 'D'
                        case 69: // 'E'
                        case 70: // 'F'
                            i1 = (i1 << 4) + 10 + c - 65;
                            break;

                        default:
                            throw new IllegalArgumentException(decodedStrings[0]);
                        }
                        j1++;
                    } while(true);
                    c = (char)i1;
                } else
                {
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
            ac1[l++] = c;
        }
        String s = new String(ac1, 0, l);
        return s;
    }

    private void skipBlockComment(InputStream inputstream)
        throws IOException
    {
        int i = inputstream.read();
        int j = inputstream.read();
        do
        {
            if(i == 42 && j == 47)
                return;
            i = j;
            j = inputstream.read();
        } while(i != -1 && j != -1);
    }

    public TreeNode getRoot()
    {
        return roots.size() != 0 ? (TreeNode)roots.elementAt(0) : null;
    }

    public void parse(InputStream inputstream)
        throws IOException
    {
        BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream);
        byte abyte0[] = new byte[0xa000];
        int i = 0;
        int k;
        while((k = bufferedinputstream.read(abyte0, i, 10240)) != -1)
        {
            i += k;
            if(i + 10240 <= abyte0.length)
                continue;
            byte abyte1[] = new byte[i + 10240];
            System.arraycopy(abyte0, 0, abyte1, 0, i);
            abyte0 = abyte1;
        }

        if(i < abyte0.length)
        {
            byte abyte2[] = new byte[i];
            System.arraycopy(abyte0, 0, abyte2, 0, i);
            abyte0 = abyte2;
        }
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        parseStream(bytearrayinputstream);
        if(InteractivePanel.active)
        {
            int j = ImageUtil.guard + 1;
            ImageUtil.guard = j;
        }
    }

    public void parseStream(InputStream inputstream)
        throws IOException
    {
        BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream);
        for(int i = bufferedinputstream.read(); i != -1 && !inScript; i = bufferedinputstream.read())
        {
            if(i == 35)
                skipLine(bufferedinputstream);
            else
            if(i == 92)
            {
                if(inTag && currentBuffer != null)
                    currentBuffer.append((char)i);
            } else
            if(i == 47)
            {
                int j;
                switch(j = bufferedinputstream.read())
                {
                case 42: // '*'
                    skipBlockComment(bufferedinputstream);
                    break;

                default:
                    if(inTag && currentBuffer != null)
                    {
                        currentBuffer.append((char)i);
                        handleChar((char)j);
                    }
                    break;
                }
            } else
            {
                handleChar((char)i);
            }
        }

    }

    public void feed(String s)
    {
        if(s == null)
            return;
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
            handleChar(ac[i]);

    }

    public void resetBuffer(StringBuffer stringbuffer)
    {
        if(stringbuffer == tagName)
            tagName = new StringBuffer();
        else
        if(stringbuffer == textBuffer)
            textBuffer = new StringBuffer();
    }

    private void handleChar(char c)
    {
        switch(c)
        {
        case 60: // '<'
            inTag = true;
            flushText();
            currentBuffer = tagName;
            break;

        case 62: // '>'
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
        if(currentBuffer == null)
            return;
        String s = currentBuffer.toString().trim();
        if(s.equals(""))
            return;
        int i = roots.size();
        for(int j = i - 1; j >= 0; j--)
        {
            TreeNode treenode = (TreeNode)roots.elementAt(j);
            if(!treenode.isEnabled())
            {
                char ac[] = new char[currentBuffer.length()];
                currentBuffer.getChars(0, ac.length, ac, 0);
                String s1 = unescape(ac, 0, ac.length, new char[ac.length]).trim();
                treenode.setLabel(s1);
                break;
            }
        }

        resetBuffer(currentBuffer);
    }

    private void handleTagEnd()
    {
        int i = 0;
        int j = currentBuffer.length();
        if(j > 0)
        {
            i = currentBuffer.charAt(0);
        } else
        {
            System.out.println(decodedStrings[1]);
            return;
        }
        switch(i)
        {
        case 47: // '/'
            closeElement();
            break;

        case 63: // '?'
            resetBuffer(currentBuffer);
            break;

        default:
            openElement();
            break;
        }
    }

    private TreeNode findOpenElement(TreeNode treenode)
    {
        for(; treenode != null; treenode = treenode.getParent())
            if(!treenode.isEnabled())
                return treenode;

        return null;
    }

    private void openElement()
    {
        String s = currentBuffer.toString().trim();
        TreeNode treenode = new TreeNode(s.endsWith("/") ? s.substring(0, s.length() - 1).trim() : s);
        treenode.setEnabled(s.endsWith("/"));
        int i = roots.size();
        if(i != 0)
        {
            TreeNode treenode1 = (TreeNode)roots.elementAt(i - 1);
            treenode1 = findOpenElement(treenode1);
            if(treenode1 != null)
                treenode1.addChild(treenode);
        }
        roots.addElement(treenode);
        resetBuffer(currentBuffer);
    }

    private TreeNode findElementByName(String s)
    {
        if(s == null)
            return null;
        for(int i = roots.size() - 1; i >= 0; i--)
        {
            TreeNode treenode = (TreeNode)roots.elementAt(i);
            String s1 = treenode.getName();
            if(s1 != null && s1.equals(s) && !treenode.isEnabled())
                return treenode;
        }

        return null;
    }

    private void closeElement()
    {
        String s = currentBuffer.toString().trim().substring(1);
        TreeNode treenode = findElementByName(s);
        if(treenode != null)
        {
            treenode.setEnabled(true);
            if(treenode.getName() != null && treenode.getName().toLowerCase().equals(decodedStrings[2]))
                inScript = true;
        }
        resetBuffer(currentBuffer);
    }

    private static String decodedStrings[];

    // string table, XOR-decoded at class load
    static 
    {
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
