/*
 * Sends end-of-run notification mails over SMTP. send picks which notifications apply to an end
 * status and builds each one's address set; mail turns one set into one message with a new mail
 * session. The SMTP host, port and sender are read from the notification settings for every
 * message, and a mail that fails is logged without stopping the rest.
 */
package com.pb.spectrum.platform.server.runtime.core.notification;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mails the notifications of a job or process flow that ended, over SMTP with the notification settings. */
public final class NotificationMailer {
    private static final Logger logger = LoggerFactory.getLogger(NotificationMailer.class);

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private NotificationMailer() {
    }

    /**
     * Sends one mail per notification whose conditions hold the end status (lower case), to its addresses and the
     * extra ones (may be null); a mail that cannot be sent is logged.
     */
    public static void send(NotificationConfigurationProvider settings, List<Notification> notifications, List<String> extraAddresses,
            String status, String subject, String text) {
        for (Notification notification : notifications) {
            // An empty condition list matches every status; otherwise the status must be in the
            // list exactly as given, e.g. conditions [failed] skip a "succeeded" end.
            if (!notification.getConditions().isEmpty() && !notification.getConditions().contains(status)) {
                continue;
            }
            // The linked set drops duplicates and keeps first-seen order: addresses [a, b] with
            // extra [b, c] give a, b, c.
            Set<String> to = new LinkedHashSet<>(notification.getAddresses());
            if (extraAddresses != null) {
                to.addAll(extraAddresses);
            }
            // AddressException is a MessagingException, so a malformed address skips only this
            // notification's mail.
            try {
                mail(settings, to, subject, text);
            } catch (MessagingException e) {
                logger.error("Notification to {} not sent", to, e);
            }
        }
    }

    private static void mail(NotificationConfigurationProvider settings, Set<String> to, String subject, String text)
            throws MessagingException {
        // An empty set sends nothing and raises no error.
        if (to.isEmpty()) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", settings.getSmtpHost());
        properties.setProperty("mail.smtp.port", String.valueOf(settings.getSmtpPort()));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(settings.getFromAddress()));
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        message.setSubject(subject);
        message.setText(text);
        Transport.send(message);
    }
}
