/*
 * Produces the JavaScript that gives a web page its native bridge. Java only splices three values
 * into a fixed template: the window property name of the raw native object and the bootstrap
 * token, each turned into a JSON string literal, and the method description, which the script
 * reads as native, call and keyboard name lists. In the page, the script acts only in the top
 * frame of one fixed HTTPS host on the default port with no URL credentials. It trades the
 * bootstrap token for a capability through security.begin and attaches that capability to every
 * later call.
 */
package hu.dortetra.adminchat;

import org.json.JSONObject;

final class SecureBridgeScript {
    /**
     * JSONObject.quote escapes quotes and backslashes, so each value becomes exactly one string
     * literal in the script.
     */
    static String create(String rawName, String bootstrapToken) {
        // The script keeps its state in a closure: the capability, the owner, the story-outro
        // token, the active audio lease and the live audio streams. Clearing the auth session, or
        // binding another owner or one reported with authorityChanged, stops the streams and drops
        // the token. getUserMedia with audio needs a non-empty security.audioLease and stops the
        // new stream if the lease changed meanwhile. Photos reach the page only while it is
        // visible and under the token of the last accepted request. The facades are frozen
        // null-prototype objects on non-writable window properties, and a page restored from the
        // back-forward cache stops its streams and reloads.
        return """
(function(){'use strict';
  if(self!==top)return;
  var address=new URL(location.href);
  if(address.protocol!=='https:'||address.hostname.toLowerCase()!=='app.example'||
     (address.port!==''&&address.port!=='443')||address.username||address.password)return;
  var raw=window[RAW_NAME];if(!raw||typeof raw.invoke!=='function')return;
  var dispatch=raw.invoke.bind(raw),parse=JSON.parse.bind(JSON),stringify=JSON.stringify.bind(JSON);
  var define=Object.defineProperty,freeze=Object.freeze,create=Object.create,slice=Array.prototype.slice;
  var reject=Promise.reject.bind(Promise),NativeError=DOMException,streams=new Set(),lastOwner='',activeLease='';
  var result=parse(dispatch(BOOTSTRAP,'security','begin','[]'));
  if(!result||!result.ok||!result.value||!result.value.capability)return;
  var capability=result.value.capability;
  var storyOutroToken='';
  var cleaned=parse(dispatch(capability,'security','cleanLaunchUrl',stringify([location.href])));
  if(cleaned&&cleaned.ok&&typeof cleaned.value==='string'&&cleaned.value!==location.href)
    history.replaceState(history.state,'',cleaned.value);
  function stop(stream){try{stream.getTracks().forEach(function(track){try{track.stop();}catch(e){}});}catch(e){}}
  function stopAll(){streams.forEach(stop);streams.clear();}
  function call(namespace,method,args){
    var response;
    if(namespace==='native'&&method==='clearNativeAuthSession'){stopAll();storyOutroToken='';}
    if(namespace==='native'&&method==='bindNativeAuthOwner'&&streams.size&&call('security','audioLease',[])!==activeLease)stopAll();
    try{response=parse(dispatch(capability,namespace,method,stringify(args)));}catch(e){return false;}
    if(!response||!response.ok)return false;
    if(namespace==='native'&&method==='bindNativeAuthOwner'&&response.value===true){
      var owner=String(args[0]||'').trim().toLowerCase();if(response.authorityChanged||(lastOwner&&lastOwner!==owner)){stopAll();storyOutroToken='';}lastOwner=owner;
    }
    if(namespace==='native'){
      if((method==='requestStoryOutroPhotos'||method==='requestStoryOutroGallery')&&response.value===true)storyOutroToken=args[0];
      if(method==='clearStoryOutroPhotos'&&args[0]===storyOutroToken)storyOutroToken='';
    }
    return response.hasValue?response.value:undefined;
  }
  function facade(namespace,names){
    var value=create(null);
    names.forEach(function(name){define(value,name,{enumerable:true,configurable:false,writable:false,
      value:function(){return call(namespace,name,slice.call(arguments));}});});
    return freeze(value);
  }
  var methods=METHODS,native=facade('native',methods.native),calls=facade('call',methods.call),keyboard=facade('keyboard',methods.keyboard);
  function expose(name,value){define(window,name,{value:value,enumerable:false,writable:false,configurable:false});}
  expose('__mmxDeliverStoryOutroPhotos',function(token,payload){
    if(!document.hidden&&storyOutroToken&&token===storyOutroToken)window.dispatchEvent(new CustomEvent('mmx:story-outro-photos',{detail:payload}));
  });
  ['AdminChatNative','AdminChatPiP','AdminChatPictureInPicture'].forEach(function(name){expose(name,native);});
  ['AdminChatAndroid','AndroidBridge'].forEach(function(name){expose(name,calls);});
  ['MMXKeyboardMediaBridge','__MMXKeyboardMediaBridge'].forEach(function(name){expose(name,keyboard);});
  var media=navigator.mediaDevices;
  if(media&&typeof media.getUserMedia==='function'){
    var original=media.getUserMedia.bind(media);
    define(media,'getUserMedia',{configurable:false,writable:false,value:function(constraints){
      var audio=!!(constraints&&constraints.audio);
      var lease=audio?call('security','audioLease',[]):'';
      if(audio&&(typeof lease!=='string'||!lease))return reject(new NativeError('A biztonságos chatkliens még nem áll készen.','NotAllowedError'));
      return original(constraints).then(function(stream){
        if(audio){
          if(call('security','audioLease',[])!==lease){stop(stream);throw new NativeError('A hívás munkamenete megváltozott.','NotAllowedError');}
          activeLease=lease;streams.add(stream);
        }
        return stream;
      });
    }});
  }
  addEventListener('pageshow',function(event){if(event.persisted){stopAll();location.reload();}},true);
})();
"""
                .replace("RAW_NAME", JSONObject.quote(rawName))
                .replace("BOOTSTRAP", JSONObject.quote(bootstrapToken))
                .replace("METHODS", SecureBridgeMethods.description());
    }
}
