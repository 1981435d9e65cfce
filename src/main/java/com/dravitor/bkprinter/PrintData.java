/*
 * Holds one label's type, text lines and code strings parsed from a Print tag, and renders them
 * into page bitmaps through the shared LPAPI. getJobs picks a template by type: 1001 and 1002 draw
 * a 38 by 25 label with text only, and 1003 draws a 75 by 25 label with text and a QR code made
 * from the first code. Any other type gives null. Print pages are cached until setModifyInfo
 * changes the text. Preview pages are rendered fresh each time and rotated by the label's
 * orientation.
 */
package com.dravitor.bkprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;

import com.dothantech.data.DzTagObject;
import com.dothantech.lpapi.LPAPI;

import java.util.ArrayList;
import java.util.List;

public class PrintData {
	public static final String TAG_PRINT = "Print";                 // 标签标签
	public static final String TAG_PRINT_TYPE = "Type";             // 标签类型
	public static final String TAG_PRINT_TEXT = "Text";             // 标签文字内容
	public static final String TAG_PRINT_CODE = "Code";             // 标签二维码内容

	private LPAPI api;
	public Bitmap mBackground;

	public String printType;
	/**
	 * Both templates set this to 90; getPreviewJobs rotates each preview page by it.
	 */
	private int rotation = 90;

	private List<String> textList;
	private List<String> codeList;

	private int mBackColor;
	private List<Bitmap> mPrintJobs;

	public static int count = 1;
	public static boolean DEBUG;

	public PrintData(LPAPI api, String printType) {
		this.api = api;
		this.printType = printType;
	}

	/**
	 * Returns null when Type is missing or empty, and parseXml then drops that label. Code
	 * children are read before Text children, and each list keeps document order.
	 */
	public static PrintData parseData(LPAPI api, DzTagObject data) {
		PrintData _this = null;

		//  解析标签类型
		String type = data.getProperty(TAG_PRINT_TYPE);
		if (!TextUtils.isEmpty(type)) {
            _this = new PrintData(api, type);
        } else {
            // 类型为空
            return null;
        }

		//  解析二维码信息
		List<DzTagObject> dvList = data.getChildren(TAG_PRINT_CODE);
		for (DzTagObject d : dvList) {
			_this.addCode(d.getContent());
		}
		//  解析文字信息
		dvList = data.getChildren(TAG_PRINT_TEXT);
		for (DzTagObject d : dvList) {
			_this.addText(d.getContent());
		}
		return _this;
	}

	/**
	 * Wraps from 999999999 back to 1, so count stays positive and within int range.
	 */
	public static void isChange() {
		count += 1;
		if(count > 999999999) {
			count = 1;
		}
	}

	/**
	 * 添加文字信息
	 * @param value 值
	 */
	public void addText(String value) {
		if (textList == null) {
			textList = new ArrayList<>();
		}
		// Null or empty content is stored as an empty string so later entries keep their
		// positions; getModifyInfo and setModifyInfo rely on index 1.
		if (TextUtils.isEmpty(value)) {
			textList.add("");
		} else {
			textList.add(value);
		}
	}

	/**
	 * 添加二维码信息
	 * @param value 值
	 */
	public void addCode(String value) {
		if (codeList == null) {
			codeList = new ArrayList<>();
		}
		if (TextUtils.isEmpty(value)) {
			codeList.add("");
		} else {
			codeList.add(value);
		}
	}

	/**
	 * Returns the text at index 1, or an empty string when there are fewer than two texts.
	 */
	public String getModifyInfo() {
		if (textList != null && textList.size() > 1) {
			return textList.get(1);
		} else {
			return "";
		}
	}

	/**
	 * Clears the cached print pages so that getPrintJob renders them again. With fewer than two
	 * texts, nothing changes and the cache is kept.
	 */
	public void setModifyInfo(String info) {
		if (info == null) {
			info = "";
		}
		if (textList != null && textList.size() > 1) {
			textList.set(1, info);
			mPrintJobs = null;
		}
	}

	public Bitmap getBackground() {
		return null;
	}

	public int getOrientation() {
		return rotation;
	}

	public List<Bitmap> getPreviewJobs(String modifyInfo, boolean showCount) {
		// The background must be set on the shared API before rendering, because the same API
		// object renders every label.
		Bitmap mBackground = getBackground();
		if (mBackground != null) {
			api.setBackground(Color.TRANSPARENT);
		} else if (mBackColor > 0) {
			api.setBackground(mBackColor);
		} else {
			api.setBackground(Color.WHITE);
		}

		List<Bitmap> jobs = getJobs(modifyInfo, showCount);
		List<Bitmap> result = new ArrayList<>();
		if (jobs == null) {
			return result;
		}
		for (Bitmap job : jobs) {
			int imageW = job.getWidth();
			int imageH = job.getHeight();
			int degress = getOrientation();
			Bitmap bitmap;
			// Example at 90 degrees: a page 300 wide and 200 high gets a canvas 200 wide and 300
			// high. The page rotated by -90 is also 200 by 300, so it fills the canvas without
			// stretching.
			if (degress == 90 || degress == 270) {
				bitmap = Bitmap.createBitmap(imageH, imageW, Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(imageW, imageH, Bitmap.Config.ARGB_4444);
			}
			Canvas cr = new Canvas(bitmap);
			if (mBackground != null) {
				cr.drawBitmap(mBackground, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(-degress, job.getWidth() * 0.5f, job.getHeight() * 0.5f); // 按标签中心旋转
			Bitmap newBitmap = Bitmap.createBitmap(
					job, 0, 0, job.getWidth(), job.getHeight(), matrix, true);  // 旋转
			cr.drawBitmap(newBitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
			result.add(bitmap);
		}
		return result;
	}

	/**
	 * Pages are rendered once and cached, and later calls return the same list whatever arguments
	 * they pass. A null result is not cached, so a type with no template is tried again on each
	 * call.
	 */
	public List<Bitmap> getPrintJob(String modifyInfo, boolean showPageNum) {
		if (mPrintJobs == null) {
			api.setBackground(Color.WHITE);
			mPrintJobs = getJobs(modifyInfo, showPageNum);
		}
		return mPrintJobs;
	}

	/**
	 * matches takes a regular expression, and these patterns contain no special characters, so
	 * each compares the whole type with the digits. The templates draw into the API's current job,
	 * and getJobPages returns that job's pages.
	 */
	private List<Bitmap> getJobs(String modifyInfo, boolean showPageNum) {
		if (TextUtils.isEmpty(printType)) {
			return null;
		} else if (printType.matches("1001") || printType.matches("1002")) {
			printTemplate_25_38(textList, codeList);
		} else if (printType.matches("1003")) {
			printTemplate_25_75(textList, codeList);
		} else {
			return null;
		}
		return api.getJobPages();
	}

	/**
	 * 25*38样式
	 * @param texts 文字信息
	 * @param codes 二维码信息
	 */
	private void printTemplate_25_38(List<String> texts, List<String> codes) {
		// Example with seven texts: texts 0 to 4 are joined with spaces in the upper box at y 1,
		// and texts 5 and 6 go on separate lines in the lower box at y 13.5. With five or fewer
		// texts, the lower box gets an empty string.
		rotation = 90;
		api.startJob(38, 25, rotation); // 宽、高、旋转角度

		if (DEBUG) api.drawRoundRectangle(0 + BKPrinter.offsetX, 0 + BKPrinter.offsetY, 38, 25, 0.5, 0.5, 0.5);

		api.setItemVerticalAlignment(1); // 垂直居中

		if(texts != null) {
			String name;
			String mod;
			// 前5条文字放在上半部分，其余放在下半部分
			if (texts.size() > 5) {
				name = TextUtils.join(" ", texts.subList(0, 5));
				mod = TextUtils.join("\n", texts.subList(5, texts.size()));
			} else {
				name = TextUtils.join(" ", texts);
				mod = "";
			}
			api.drawTextRegular(name, 2 + BKPrinter.offsetX, 1 + BKPrinter.offsetY, 34, 10.5, 3, 0);
			api.drawTextRegular(mod, 2 + BKPrinter.offsetX, 13.5 + BKPrinter.offsetY, 34, 10.5, 3, 0);
		}

		api.endJob();
	}

	/**
	 * 25*75样式
	 * @param texts 文字信息
	 * @param codes 二维码信息
	 */
	private void printTemplate_25_75(List<String> texts, List<String> codes) {
		rotation = 90;
		api.startJob(75, 25, rotation); // 宽、高、旋转角度

		if (DEBUG) api.drawRoundRectangle(0 + BKPrinter.offsetX, 0 + BKPrinter.offsetY, 75, 25, 0.5, 0.5, 0.5);
		api.setItemVerticalAlignment(1); // 垂直居中

		if(texts != null) {
			// Texts are separated by blank lines in a single box 31 wide starting at x 25. Only
			// the first code is drawn, as a QR code of size 15 at x 58, y 5.
			String sInfo = TextUtils.join("\n\n", texts);
			api.setItemVerticalAlignment(1);
			api.drawTextRegular(sInfo, 25 + BKPrinter.offsetX, 2 + BKPrinter.offsetY, 31, 21, 3, 0);
		}
		if (codes != null && codes.size() > 0) {
			String code = codes.get(0);
			api.draw2DQRCode(code, 58 + BKPrinter.offsetX, 5 + BKPrinter.offsetY, 15);
		}

		api.endJob();
	}
}
