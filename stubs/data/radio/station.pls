[playlist]
NumberOfEntries=1
File1={base}/radio/stream.mp3
Title1=Local Radio
Length1=-1
Version=2
