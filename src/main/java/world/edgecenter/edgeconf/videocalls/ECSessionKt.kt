package world.edgecenter.edgeconf.videocalls
