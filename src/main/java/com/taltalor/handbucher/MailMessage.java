package com.taltalor.handbucher;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * A mail from the page: its body is kept as the page gave it, so EmailDialogStyled can decode it
 * for display and send it as it is.
 */
public class MailMessage implements Serializable {

    private String to;
    private String subject;
    private String body;

    /**
     * With utf8 the body is passed through UTF-8, which can throw; without it the body is kept
     * unchanged.
     */
    public MailMessage(String to, String subject, String body, boolean utf8) throws UnsupportedEncodingException {
        this.to = to;
        this.subject = subject;
        this.body = utf8 ? new String(body.getBytes("UTF-8"), "UTF-8") : body;
    }

    public String getBody() {
        return body;
    }

    public String getSubject() {
        return subject;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
