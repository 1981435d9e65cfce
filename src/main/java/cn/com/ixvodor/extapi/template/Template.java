/*
 * Builds printable labels from an XML string. XmlUtil parses each Print element into a PrintInfo
 * holding a template type, a code and a list of texts. TemplateUtils.initLabels pads each text
 * list to seven entries and passes it to the Template builder matching the type. Each builder
 * fills a Label with fixed sizes, a preview graphic name and text or QR code blocks placed at
 * fixed coordinates.
 */
package cn.com.ixvodor.extapi.template;

import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.List;

public class Template {

    /**
     * Needs at least six texts, or texts.get throws. Texts [A,B,C,D,E,F] give a top block "A B
     * C\nD E" and a lower block "F".
     */
    public static Label print1001(String code, List<String> texts) {
        Label label = new Label();
        label.labelWidth = 38f;
        label.labelHeight = 25f;
        label.previewGraphicName = "QS-02F.png";
        TextBlock textBlock = new TextBlock();
        // The top block spans y 1.5 to 12 (1.5 + maxH 10.5), and the lower block spans 14 to 24.5.
        // Both stay inside the 25 label height, and x 1.5 + maxW 35 stays inside the 38 width.
        textBlock.x = 1.5f;
        textBlock.y = 1.5f;
        textBlock.content = texts.get(0) + " " + texts.get(1) + " " + texts.get(2) + "\n" + texts.get(3) + " " + texts.get(4);
        textBlock.fontSize = 3.5f;
        textBlock.needResize = true;
        textBlock.maxH = 10.5f;
        textBlock.maxW = 35f;
        textBlock.oritention = WwCommon.Oritention.Oritention0;
        TextBlock textBlock2 = new TextBlock();
        textBlock2.x = 1.5f;
        textBlock2.y = 14f;
        textBlock2.content = texts.get(5);
        textBlock2.fontSize = 3.5f;
        textBlock2.needResize = true;
        textBlock2.maxH = 10.5f;
        textBlock2.maxW = 35f;
        textBlock2.oritention = WwCommon.Oritention.Oritention0;
        label.blocks = new Block[]{textBlock, textBlock2};
        label.oritention = WwCommon.Oritention.Oritention90;
        return label;
    }

    /**
     * Same layout as print1001, except the lower block joins texts 5 and 6 on two lines, so seven
     * texts are required.
     */
    public static Label print1002(String code, List<String> texts) {
        Label label = new Label();
        label.labelWidth = 38f;
        label.labelHeight = 25f;
        label.previewGraphicName = "QS-02F.png";
        TextBlock textBlock = new TextBlock();
        textBlock.x = 1.5f;
        textBlock.y = 1.5f;
        textBlock.content = texts.get(0) + " " + texts.get(1) + " " + texts.get(2) + "\n" + texts.get(3) + " " + texts.get(4);
        textBlock.fontSize = 3.5f;
        textBlock.needResize = true;
        textBlock.maxH = 10.5f;
        textBlock.maxW = 35f;
        textBlock.oritention = WwCommon.Oritention.Oritention0;
        TextBlock textBlock2 = new TextBlock();
        textBlock2.x = 1.5f;
        textBlock2.y = 14f;
        textBlock2.content = texts.get(5) + "\n" + texts.get(6);
        textBlock2.fontSize = 3.5f;
        textBlock2.needResize = true;
        textBlock2.maxH = 10.5f;
        textBlock2.maxW = 35f;
        textBlock2.oritention = WwCommon.Oritention.Oritention0;
        label.blocks = new Block[]{textBlock, textBlock2};
        label.oritention = WwCommon.Oritention.Oritention90;
        return label;
    }

    /**
     * Every text becomes its own line, including the empty padding entries added by initLabels,
     * and the content always ends with a newline. The code string goes only into the QR block.
     */
    public static Label print1003(String code, List<String> texts) {
        Label label = new Label();
        label.labelWidth = 75f;
        label.labelHeight = 25f;
        label.previewGraphicName = "TCM25-75.png";
        StringBuilder content = new StringBuilder();
        for (String text : texts) {
            content.append(text).append("\n");
        }
        TextBlock textBlock = new TextBlock();
        // The text column spans x 22 to 55 (22 + maxW 33), leaving room for the QR block at 57 to
        // 73 (57 + width 16) inside the 75 label width.
        textBlock.x = 22f;
        textBlock.y = 1f;
        textBlock.content = content.toString();
        textBlock.fontSize = 3.25f;
        textBlock.needResize = true;
        textBlock.maxH = 23f;
        textBlock.maxW = 33f;
        textBlock.verticalAlignment = WwCommon.VerticalAlignment.Center;
        textBlock.oritention = WwCommon.Oritention.Oritention0;
        QrcodeBlock codeBlock = new QrcodeBlock();
        codeBlock.x = 57f;
        codeBlock.y = 4.5f;
        codeBlock.width = 16f;
        codeBlock.content = code;
        codeBlock.needResize = true;
        label.blocks = new Block[]{textBlock, codeBlock};
        label.oritention = WwCommon.Oritention.Oritention90;
        return label;
    }

}
