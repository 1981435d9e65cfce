package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * Text split into lines on '\n'. Sizes are in mm; with needResize the text shrinks to fit maxW x maxH, and the
 * vertical alignment applies within maxH.
 */
public class TextBlock extends Block {
    public String content;
    public float fontSize;
    public float maxH;
    public float maxW;
    public WwCommon.Oritention oritention = WwCommon.Oritention.Oritention0;
    public WwCommon.VerticalAlignment verticalAlignment = WwCommon.VerticalAlignment.Top;
}
