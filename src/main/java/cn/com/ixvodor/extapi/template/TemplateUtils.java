/*
 * Turns an XML print request into Label objects: parse it with XmlUtil, then dispatch each entry
 * to the Template builder named by its type.
 */
package cn.com.ixvodor.extapi.template;

import android.content.Context;

import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import java.util.ArrayList;
import java.util.List;

public class TemplateUtils {

    static {
        // Runs once when the class is first loaded, so these WwPrintUtils flags are set before any
        // label is built here.
        WwPrintUtils.previewFollowPaperDirection = false;
        WwPrintUtils.ifDebug = false;
    }

    /**
     * A parse failure shows a toast and returns an empty list, never null. Each parsed entry adds
     * at most one label, and entries whose type is not 1001, 1002 or 1003 add nothing. Labels keep
     * the order of the Print elements.
     */
    public static List<Label> initLabels(Context context, String xml) {
        List<PrintInfo> printInfos = XmlUtil.getPrintInfos(xml);
        List<Label> labels = new ArrayList<>();
        if (printInfos == null) {
            ToastUtils.show("xml 解析错误");
            return labels;
        }

        for (PrintInfo info : printInfos) {
            if (info == null) {
                continue;
            }
            // A Print element without EntityTypeId leaves this null, and it then matches no type below.
            String templateCode = info.getType();
            String code = info.getCode();
            List<String> texts = info.getTextList();
            // The templates read up to seven texts; missing Text children print as empty texts.
            while (texts.size() < 7) {
                texts.add("");
            }
            // The three checks compare against distinct strings, so only one builder can run for a
            // given entry.
            if ("1001".equals(templateCode)) {
                Label label = Template.print1001(code, texts);
                labels.add(label);
            }

            if ("1002".equals(templateCode)) {
                Label label = Template.print1002(code, texts);
                labels.add(label);
            }

            if ("1003".equals(templateCode)) {
                Label label = Template.print1003(code, texts);
                labels.add(label);
            }
        }
        return labels;
    }

}
