/*
 * Groups connection and room-entry error codes as compile-time string constants, each holding
 * exactly its own name, so a received code can be matched against them by plain string equality.
 */
package world.edgecenter.edgeconf.videocalls.network

object ConnectionClientsErrors {

    const val nonExistingToken = "nonExistingToken"
    const val accessDenied = "accessDenied"
    const val wrongAccessToken = "wrongAccessToken"
    const val wrongRoomId = "wrongRoomId"
    const val mismatchRoomId = "mismatchRoomId"
    const val peerAlreadyEntered = "peerAlreadyEntered"
    const val accessRoomReject = "accessRoomReject"
    const val eventNotStartedYet = "eventNotStartedYet"
    const val callWithSameRoomIdExist = "callWithSameRoomIdExist"
    const val webinarWithSameRoomIdExist = "webinarWithSameRoomIdExist"
    const val connectionError = "connectionError"
}
