/*
 * Pulls attribute values out of XML text by string splitting, writing each value by reflection
 * into a String field of the same name on a new instance of the given class.
 */
package com.galsavo.remote.vpn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class XMLAttrParser
{
  public XMLAttrParser()
  {

  }


  /**
   * @param content xml文档信息
   * @param tagName xml文档属性
   * @param clazz   xml文档属性生成的列表项
   * @param <T>     泛型,实际上是根据元素调用的不同而不同的
   */
  public <T> List<T> AttrFromParseXML(String content, String tagName, Class<T> clazz)
  {
    content = content.trim();
    List<T> list = new ArrayList<>();
    // The regex consumes one character after the tag name other than '_', so REMOTE_RESOURCE_X
    // does not split. The index toggle parses only odd pieces, which are the text after each
    // opening tag when every element has a closing tag.
    String[] appStr = content.split(tagName + "[^_]");
    boolean isName = false;
    T entity = null;
    Field field = null;
    int index = 0;
    String[] nodeAttr = null;
    for (String str : appStr)
    {
      try
      {
        entity = clazz.newInstance();
      } catch (Exception e)
      {
        e.printStackTrace();
      }
      if (index != 0)
      {
        // Example: ' a="1" b="2"></' splits on quotes into ' a=', '1', ' b=', '2', '></'. Names
        // and values alternate, and '></' ends the loop.
        nodeAttr = str.split("\"");
        String fieldName = null;
        isName = true;
        for (String s : nodeAttr)
        {
          s = s.trim();
          if (s.startsWith(">"))
          {
            break;
          }
          if (s.isEmpty())
          {
            s = "";
          }
          if (isName)
          {
            fieldName = s.replace("=", "");
            try
            {
              // An attribute with no matching declared field leaves field null, so its value is
              // skipped.
              field = clazz.getDeclaredField(fieldName);
              field.setAccessible(true);
            } catch (Exception e)
            {
              field = null;
              e.printStackTrace();
            }
          } else
          {
            try
            {
              // Values are stored as Strings, so a field of another type makes set throw; the
              // exception is only printed.
              if (field != null)
                field.set(entity, s);
            } catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          isName = !isName;
        }
        list.add(entity);
      }
      index = index == 0 ? 1 : 0;
    }
    return list;
  }
}
