# The library example's app (EmbedActivity), in the engine stand-in's bundle format (README: "The
# bundle format"): a title, and the mark from assets/ beside this file.

batch main
create 2 1
create 3 2
insert 1 2 -
insert 1 3 -
frame 2 24f 48f 272f 32f
frame 3 144f 100f 32f 32f
text 2 para "Embedded" size 24 0f 0f 272f 32f 0 2 0 0 0 0 0
events 3 0x80 0 0 0                     # 3 listens for LOAD (bit 7)
image 3 "asset:/mark.png" 0 - 0f 0f 0 0f 0 0f 0
end

step await LOAD 3 20000
