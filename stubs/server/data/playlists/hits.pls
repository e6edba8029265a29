[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8089/live/hits.mp3
Title1=Listen Hits
Length1=-1
File2=http://127.0.0.1:8089/live/rock.mp3
Version=2
