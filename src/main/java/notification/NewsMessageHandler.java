package notification;

import com.google.firebase.messaging.FirebaseMessagingService;

// TODO(skeleton): the handler is written by its issue.
public class NewsMessageHandler extends FirebaseMessagingService {
}
