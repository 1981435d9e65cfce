package cn.com.ixvodor.extapi.model;

import android.content.Context;

import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A label of labelWidth x labelHeight mm with its blocks. The preview draws it over the asset previewGraphicName.
 */
public class Label {
    public float labelWidth;
    public float labelHeight;
    public String previewGraphicName;
    public Block[] blocks;
    public WwCommon.Oritention oritention = WwCommon.Oritention.Oritention0;
    public Context context;
    public boolean isBackground;
    public String rfid;
    public int rfidStorageLocation;
    public int rfidStorageByteType;
    public float ddfGap;
    public WwCommon.LabelType labelType = WwCommon.LabelType.defualt;
    public WwCommon.CutOption cutOption = WwCommon.CutOption.Default;
    public String detectionTypeKey;
    /** Extra information keyed by WwCommon.MapKey values, e.g. the preview title. */
    public Map<String, Object> labelExtInfoMap = new HashMap<>();
    public List<Block> textNeedFontBlocks;
}
