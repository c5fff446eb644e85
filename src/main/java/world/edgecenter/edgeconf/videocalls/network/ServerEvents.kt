/*
 * Holds server event names as string constants, grouped by the block comments above each run;
 * every value is spelled exactly like its identifier, so keep the two identical when adding an
 * entry.
 */
package world.edgecenter.edgeconf.videocalls.network

/**
 * Being internal, the object is visible only inside its own module, and each const val is inlined
 * as a literal wherever it is read.
 */
internal object ServerEvents {
    /*common*/
    const val error = "error"
    const val updateMeInfo = "updateMeInfo"
    const val joined = "joined"
    const val logStatus = "logStatus"

    /*moderator action*/
    const val activeSpeakerObserver = "activeSpeakerObserver"
    /**
     * The add and remove hand-request names differ only in their first word, so a typo here yields
     * another distinct string rather than a compile error.
     */
    const val addHandRequest = "addHandRequest"
    const val removeHandRequest = "removeHandRequest"
    const val waitingRoom = "waitingRoom"
    const val setChatSettings = "setChatSettings"

    /*consumer*/
    const val newConsumer = "newConsumer"
    const val consumerClosed = "consumerClosed"
    const val consumerPaused = "consumerPaused"
    const val consumerResumed = "consumerResumed"
    const val consumerScore = "consumerScore"
    const val consumerLayersChanged = "consumerLayersChanged"
    const val coopWatching = "coopWatching"

    /*Data Consumer*/
    const val newDataConsumer = "newDataConsumer"
    const val dataConsumerClosed = "dataConsumerClosed"

    /*mediasoup*/
    const val producerScore = "producerScore"
    const val recordingStatus = "recordingStatus"

    /*peer*/
    const val newPeer = "newPeer"
    const val peerClosed = "peerClosed"
    const val peerDisplayNameChanged = "peerDisplayNameChanged"
    const val peerIsSleeping = "peerIsSleeping"

    /*track*/
    const val trackWasClosed = "trackWasClosed"
    const val trackWasReplaced = "trackWasReplaced"

    /*moderator simple*/
    const val removeAllHandRequests = "removeAllHandRequests"
    /**
     * Values are case-sensitive plain strings, so moderatorRemovedHandRequest and
     * removeHandRequest above are two separate names.
     */
    const val moderatorRemovedHandRequest = "moderatorRemovedHandRequest"
    const val moderatorRemovedAllHandRequests = "moderatorRemovedAllHandRequests"
    const val acceptedPermissionFromModerator = "acceptedPermissionFromModerator"
    const val rejectedPermissionFromModerator = "rejectedPermissionFromModerator"
    const val disableProducerByModerator = "disableProducerByModerator"

    /*waiting room*/
    const val moderatorAcceptedJoinRequest = "moderatorAcceptedJoinRequest"
    const val acceptAllJoinRequests = "acceptAllJoinRequests"
    const val moderatorIsAskedToJoin = "moderatorIsAskedToJoin"
    const val rejectJoinRequestByModerator = "rejectJoinRequestByModerator"
    const val moderatorRejectedJoinRequest = "moderatorRejectedJoinRequest"

    /*Permissions*/
    const val removedByModerator = "removedByModerator"
    /**
     * Like every entry above, this value carries no prefix or group namespace, so a string
     * repeated in two groups would be indistinguishable from its twin.
     */
    const val requestToModerator = "requestToModerator"
    const val toggleByModerator = "toggleByModerator"
}
