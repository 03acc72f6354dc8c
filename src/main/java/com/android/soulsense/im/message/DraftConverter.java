package com.android.soulsense.im.message;

import android.content.Context;
import android.text.Editable;

import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMMessageDraft;

import java.util.List;

/**
 * Converts between the chat input text and a conversation draft, whose elements are text
 * elements.
 */
public class DraftConverter {
    private String text;

    public DraftConverter(Editable editable) {
        text = editable.toString();
    }

    public DraftConverter(TIMMessageDraft draft) {
        text = toText(draft.getElems(), null);
    }

    /**
     * A message holding the input text as one text element.
     */
    public TIMMessage toMessage() {
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        message.addElement(elem);
        return message;
    }

    public String getSummary() {
        return text;
    }

    /**
     * The texts of the text elements, in order.
     */
    public static String toText(List<TIMElem> elems, Context context) {
        StringBuilder builder = new StringBuilder();
        for (TIMElem elem : elems) {
            if (elem.getType() == TIMElemType.Text) {
                builder.append(((TIMTextElem) elem).getText());
            }
        }
        return builder.toString();
    }
}
