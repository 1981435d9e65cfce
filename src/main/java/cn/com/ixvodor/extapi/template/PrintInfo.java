package cn.com.ixvodor.extapi.template;

import java.util.List;

/**
 * One Print element of the XML: its template (EntityTypeId), code and texts.
 */
public class PrintInfo {
    private String type;
    private String code;
    private List<String> textList;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<String> getTextList() {
        return textList;
    }

    public void setTextList(List<String> textList) {
        this.textList = textList;
    }
}
